// Stand-in for the map engine's GPKGRows: the rows of a query on a GeoPackage layer, read once in order as
// GPKGRow (also as a DetectResult, for the objects list); dispose closes the query.
package com.zenvozo.carrymap.sdk.gpkg.row;

import com.zenvozo.carrymap.sdk.IDisposable;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.detected.DetectResult;
import com.zenvozo.carrymap.sdk.geodatabase.Cursor;
import com.zenvozo.carrymap.sdk.geodatabase.Row;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.service.FeatureType;

import java.util.Iterator;

public class GPKGRows implements Iterable<GPKGRow>, IDisposable, DetectResult {
    private final Cursor cursor;
    private final GPKGMapLayer layer;
    private Iterator<GPKGRow> read;

    public GPKGRows(Cursor cursor, GPKGMapLayer layer) {
        this.cursor = cursor;
        this.layer = layer;
    }

    public boolean isEmpty() {
        return cursor.isEmpty();
    }

    @Override
    public Iterator<GPKGRow> iterator() {
        Iterator<Row> rows = cursor.iterator();
        return new Iterator<GPKGRow>() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public GPKGRow next() {
                Row row = rows.next();
                return new GPKGRow(layer, row.getOid(), caption(row));
            }
        };
    }

    /** The value of the layer's display field, else of Name, else the key. */
    private String caption(Row row) {
        FeatureLayer featureLayer = layer.getFeatureLayer();
        String field = featureLayer == null ? "" : featureLayer.getDisplayField();
        Object value = field.isEmpty() ? null : row.getValue(field);
        if (value == null || value.toString().isEmpty())
            value = row.getValue("Name");
        return value == null || value.toString().isEmpty() ? Long.toString(row.getOid()) : value.toString();
    }

    @Override
    public void dispose() {
        cursor.dispose();
    }

    @Override
    public SpatialReference getSpatialReference() {
        return layer.getSpatialReference();
    }

    @Override
    public GPKGMapLayer getDetectable() {
        return layer;
    }

    /** The next row as a found feature; null at the end. */
    @Override
    public FeatureType next() {
        if (read == null)
            read = iterator();
        return read.hasNext() ? new FeatureType.FROM_FEATURE_LAYER(read.next()) : null;
    }
}
