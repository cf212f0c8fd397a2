// Stand-in for the map engine's SearchResult: the features a search found, read layer by layer.
package com.zenvozo.carrymap.sdk.search;

import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.detected.DetectResult;
import com.zenvozo.carrymap.sdk.geodatabase.Cursor;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter;
import com.zenvozo.carrymap.sdk.geodatabase.Row;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.identify.IdentifyRow;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.SearchSource;
import com.zenvozo.carrymap.sdk.map.service.FeatureType;

import java.util.Locale;

public class SearchResult<T extends Searchable> implements DetectResult {
    private final T detectable;
    private final SearchSource.Definition definition;
    private final String query;
    private final SpatialReference wkidOut;
    private final long cancel;
    private int next;
    private FeatureLayer layer;
    private Cursor cursor;

    public SearchResult(T detectable, SearchSource.Definition definition, String query, SpatialReference wkidOut, long cancel) {
        this.detectable = detectable;
        this.definition = definition;
        this.query = query;
        this.wkidOut = wkidOut;
        this.cancel = cancel;
    }

    @Override
    public T getDetectable() {
        return detectable;
    }

    @Override
    public SpatialReference getSpatialReference() {
        if (wkidOut != null)
            return wkidOut;
        return layer != null ? layer.getFeatureClass().getSpatialReference() : SpatialReference.unknown();
    }

    /** The next found feature, or null when there are no more (or the search was canceled). */
    @Override
    public synchronized FeatureType next() {
        while (Cancel.isContinue(cancel)) {
            Row row = cursor == null ? null : cursor.next();
            if (row != null && matches(row))
                return new FeatureType.FROM_FEATURE_LAYER(row(row));
            if (row != null)
                continue;
            if (cursor != null)
                cursor.dispose();
            cursor = null;
            if (next >= definition.layers.size())
                return null;
            layer = definition.layers.get(next++);
            FeatureClass featureClass = layer.getFeatureClass();
            if (featureClass == null)
                continue;
            QueryFilter filter = new QueryFilter();
            String where = layer.getDefinitionQuery();
            if (where != null && !where.isEmpty())
                filter.setWhereClause(new com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause(where));
            cursor = featureClass.search(filter);
        }
        return null;
    }

    /** Whether a string value of the row holds the text, ignoring case in any language. */
    private boolean matches(Row row) {
        String text = query.toLowerCase(Locale.ROOT);
        for (Field f : row.getFields()) {
            Object v = f.getType() == Field.Type.STRING ? row.getValue(f) : null;
            if (v != null && v.toString().toLowerCase(Locale.ROOT).contains(text))
                return true;
        }
        return false;
    }

    private IdentifyRow row(Row row) {
        FeatureClass featureClass = layer.getFeatureClass();
        Field display = layer.getDisplayField() == null ? null : featureClass.getField(layer.getDisplayField());
        if (display == null)
            display = featureClass.getField(Field.NAME.getName());
        Object caption = display == null ? null : row.getValue(display);
        Geometry geometry = (Geometry) row.getValue(featureClass.getFieldShape());
        if (geometry != null && wkidOut != null)
            geometry = geometry.castToProjection(wkidOut);
        return new IdentifyRow(detectable, layer, row.getOid(), caption == null ? String.valueOf(row.getOid()) : caption.toString(),
                geometry, null);
    }

    @Override
    public synchronized void dispose() {
        if (cursor != null)
            cursor.dispose();
        cursor = null;
        next = definition.layers.size();
    }
}
