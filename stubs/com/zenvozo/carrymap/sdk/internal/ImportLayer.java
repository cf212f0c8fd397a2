// Part of the map engine stand-in: features read from a file (GPX, KML) on their way into a new feature class
// of a GeoPackage (WGS84; fields Name, Description, Time when there are times, then the file's own values).
package com.zenvozo.carrymap.sdk.internal;

import android.content.ContentValues;

import com.zenvozo.carrymap.sdk.geodatabase.Field;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImportLayer {
    public static final class Feature {
        public final Shape shape;
        public String name, description;
        public Calendar time;
        public final Map<String, String> values = new java.util.LinkedHashMap<>();

        public Feature(Shape shape) {
            this.shape = shape;
        }
    }

    public final String name;
    public final int shapeType;
    public final List<Feature> features = new ArrayList<>();

    public ImportLayer(String name, int shapeType) {
        this.name = name;
        this.shapeType = shapeType;
    }

    /** Writes the features as a new feature class (its name made unique); the number written, or -1 when canceled. */
    public int write(GeoPackage gpkg, long cancel) {
        if (features.isEmpty())
            return 0;
        boolean hasZ = false, hasTime = false;
        Set<String> extra = new LinkedHashSet<>();
        for (Feature f : features) {
            hasZ |= f.shape.hasZ;
            hasTime |= f.time != null;
            extra.addAll(f.values.keySet());
        }
        List<Field> fields = new ArrayList<>();
        fields.add(Field.OID);
        fields.add(Field.SHAPE);
        fields.add(Field.NAME);
        Field description = new Field("Description", Field.Type.STRING), time = new Field("Time", Field.Type.DATE);
        fields.add(description);
        if (hasTime)
            fields.add(time);
        for (String key : extra) {
            boolean taken = false;
            for (Field f : fields)
                taken |= f.getName().equalsIgnoreCase(key);
            if (!taken)
                fields.add(new Field(key, Field.Type.STRING));
        }
        String table = name;
        for (int i = 2; gpkg.has(table); i++)
            table = name + "_" + i;
        GpkgTable t = gpkg.createTable(table, fields.toArray(new Field[0]), shapeType, Crs.WGS84, null, hasZ, false);
        double[] extent = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        gpkg.db().beginTransaction();
        try {
            for (Feature f : features) {
                if (!Cancel.isContinue(cancel))
                    return -1;
                if (hasZ && !f.shape.hasZ) {
                    f.shape.hasZ = true;
                    for (ArrayList<double[]> part : f.shape.parts)
                        for (double[] p : part)
                            p[2] = 0;
                }
                ContentValues v = new ContentValues();
                v.put(t.geometryColumn, GpkgBlob.encode(f.shape, t.srsId));
                t.put(v, t.field(Field.NAME.getName()), f.name);
                t.put(v, t.field(description.getName()), f.description);
                if (hasTime)
                    t.put(v, t.field(time.getName()), f.time);
                for (Map.Entry<String, String> e : f.values.entrySet()) {
                    Field field = t.field(e.getKey());
                    if (field != null && field.getType() == Field.Type.STRING && !v.containsKey(field.getName()))
                        t.put(v, field, e.getValue());
                }
                gpkg.db().insertOrThrow(GeoPackage.quote(table), null, v);
                double[] e = f.shape.extent();
                for (int k = 0; k < 4 && !Double.isNaN(e[0]); k++)
                    extent[k] = Double.isNaN(extent[k]) ? e[k] : k < 2 ? Math.min(extent[k], e[k]) : Math.max(extent[k], e[k]);
            }
            gpkg.db().setTransactionSuccessful();
        } finally {
            gpkg.db().endTransaction();
        }
        t.touchExtent(extent);
        return features.size();
    }
}
