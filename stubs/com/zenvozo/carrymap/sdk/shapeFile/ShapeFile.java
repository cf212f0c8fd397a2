// Stand-in for the map engine's ShapeFile: imports the shapefiles of a folder into a GeoPackage and exports a
// GeoPackage table as a shapefile.
package com.zenvozo.carrymap.sdk.shapeFile;

import android.content.ContentValues;

import com.zenvozo.carrymap.sdk.common.TrackCancel;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.GeoPackage;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;
import com.zenvozo.carrymap.sdk.internal.Shape;
import com.zenvozo.carrymap.sdk.internal.ShapeFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ShapeFile {
    private ShapeFile() {
    }

    /**
     * Imports every shapefile under the folder into the GeoPackage (made when missing), one feature class per
     * shapefile, named after it; stops when canceled.
     */
    public static void importShape(File dir, File gpkgFile, TrackCancel cancel) throws IOException {
        long c = cancel == null ? 0 : cancel.getHandle();
        List<File> files = ShapeFolder.find(dir);
        if (files.isEmpty())
            throw new IOException("No shapefile in " + dir);
        GeoPackage gpkg = GeoPackage.open(gpkgFile, false);
        try {
            for (File shp : files) {
                if (!Cancel.isContinue(c))
                    return;
                ShapeFolder.Data data = ShapeFolder.read(shp);
                String name = data.name;
                for (int i = 2; gpkg.has(name); i++)
                    name = data.name + "_" + i;
                List<Field> fields = new ArrayList<>();
                fields.add(Field.OID);
                fields.add(Field.SHAPE);
                for (Field f : data.fields) {
                    if (!f.getName().equalsIgnoreCase(Field.OID.getName()) && !f.getName().equalsIgnoreCase(Field.SHAPE.getName()))
                        fields.add(f);
                }
                double[] extent = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
                GpkgTable table = gpkg.createTable(name, fields.toArray(new Field[0]), data.shapeType, data.crs, null,
                        data.hasZ, data.hasM);
                gpkg.db().beginTransaction();
                try {
                    for (int r = 0; r < data.shapes.size(); r++) {
                        if (!Cancel.isContinue(c))
                            return;
                        ContentValues v = new ContentValues();
                        Shape shape = data.shapes.get(r);
                        if (shape.pointCount() > 0) {
                            v.put(table.geometryColumn, com.zenvozo.carrymap.sdk.internal.GpkgBlob.encode(shape, table.srsId));
                            double[] e = shape.extent();
                            for (int k = 0; k < 4; k++)
                                extent[k] = Double.isNaN(extent[k]) ? e[k] : k < 2 ? Math.min(extent[k], e[k]) : Math.max(extent[k], e[k]);
                        }
                        Object[] record = r < data.records.size() ? data.records.get(r) : new Object[0];
                        for (int k = 0; k < record.length; k++) {
                            Field f = table.field(data.fields.get(k).getName());
                            if (f != null && f.getType() != Field.Type.OID && f.getType() != Field.Type.GEOMETRY)
                                table.put(v, f, record[k]);
                        }
                        gpkg.db().insertOrThrow(GeoPackage.quote(name), null, v);
                    }
                    gpkg.db().setTransactionSuccessful();
                } finally {
                    gpkg.db().endTransaction();
                }
                if (!Double.isNaN(extent[0]))
                    table.touchExtent(extent);
            }
        } finally {
            gpkg.release();
        }
    }

    /** Writes the GeoPackage's table as <out>/<table>.shp (.shx, .dbf, .prj, .cpg). */
    public static void exportToShape(File gpkgFile, File out, boolean reserved, String tableName) throws IOException {
        GeoPackage gpkg = GeoPackage.open(gpkgFile, true);
        try {
            GpkgTable table = gpkg.openTable(tableName);
            if (table == null)
                throw new IOException("No table " + tableName + " in " + gpkgFile);
            new ShapeFolder(out).write(table, tableName, null, 0);
        } finally {
            gpkg.release();
        }
    }
}
