// Stand-in for the map engine's FeatureClass: a table whose rows have a geometry of one type in one spatial
// reference.
package com.zenvozo.carrymap.sdk.geodatabase;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;

import android.database.Cursor;

public class FeatureClass extends Table {
    public FeatureClass(long handle) {
        super(handle);
    }

    public Geometry.Type getGeometryType() {
        return Geometry.Type.values()[table().shapeType];
    }

    public SpatialReference getSpatialReference() {
        return table().spatialReference();
    }

    public boolean getHasZs() {
        return table().hasZ;
    }

    public Field getFieldShape() {
        return table().shapeField();
    }

    /** The row's geometry in the spatial reference (as stored when it is null); null when there is none. */
    public Geometry getGeometry(long oid, SpatialReference spatialReference) {
        Row row = getRow(oid, getFieldShape());
        Geometry geometry = row == null ? null : (Geometry) row.getValue(getFieldShape());
        if (geometry == null || spatialReference == null)
            return geometry;
        return geometry.castToProjection(spatialReference);
    }

    /** The extent recorded for the feature class; empty when there is none. */
    public Envelope getExtent() {
        GpkgTable table = table();
        try (Cursor c = table.gpkg.db().rawQuery("SELECT min_x, min_y, max_x, max_y FROM gpkg_contents WHERE table_name = ?",
                new String[]{table.name})) {
            if (!c.moveToFirst() || c.isNull(0))
                return Envelope.empty();
            return new Envelope(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3), getSpatialReference());
        }
    }
}
