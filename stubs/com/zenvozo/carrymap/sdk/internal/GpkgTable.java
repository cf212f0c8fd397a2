// Part of the map engine stand-in: the engine object behind a Table / FeatureClass handle, a table of a
// GeoPackage: its fields (from the table's columns, gpkg_geometry_columns and gpkg_data_columns) and its rows.
// Values always go to SQLite as query parameters.
package com.zenvozo.carrymap.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class GpkgTable {
    public final GeoPackage gpkg;
    public final String name;
    public final List<Field> fields = new ArrayList<>();
    private final List<String> declared = new ArrayList<>();
    public String oidColumn;
    public String geometryColumn;
    public int shapeType = Shape.EMPTY;
    public boolean hasZ, hasM;
    public int srsId;
    public Crs crs;
    private SpatialReference spatialReference;

    GpkgTable(GeoPackage gpkg, String name) {
        this.gpkg = gpkg;
        this.name = name;
        load();
    }

    private void load() {
        fields.clear();
        declared.clear();
        try (Cursor c = gpkg.db().rawQuery("SELECT column_name, geometry_type_name, srs_id, z, m FROM gpkg_geometry_columns"
                + " WHERE table_name = ? COLLATE NOCASE", new String[]{name})) {
            if (c.moveToFirst()) {
                geometryColumn = c.getString(0);
                shapeType = shapeType(c.getString(1));
                srsId = c.getInt(2);
                hasZ = c.getInt(3) != 0;
                hasM = c.getInt(4) != 0;
                crs = gpkg.crs(srsId);
            }
        }
        try (Cursor c = gpkg.db().rawQuery("PRAGMA table_info(" + GeoPackage.quote(name) + ")", null)) {
            while (c.moveToNext()) {
                String column = c.getString(1);
                String type = c.isNull(2) ? "" : c.getString(2).toUpperCase(Locale.ROOT);
                boolean pk = c.getInt(5) > 0;
                Field.Type fieldType;
                if (pk && type.startsWith("INT") && oidColumn == null) {
                    oidColumn = column;
                    fieldType = Field.Type.OID;
                } else if (column.equalsIgnoreCase(geometryColumn)) {
                    fieldType = Field.Type.GEOMETRY;
                } else {
                    fieldType = fieldType(type);
                }
                // The object id is the engine's own: hidden, so no required-field check waits for it.
                Field field = new Field(column, fieldType).setNullable(c.getInt(3) == 0 && !pk)
                        .setRequired(c.getInt(3) != 0 && !pk).setEditable(fieldType != Field.Type.OID)
                        .setVisible(fieldType != Field.Type.OID);
                int open = type.indexOf('(');
                if (open > 0 && fieldType == Field.Type.STRING) {
                    try {
                        field.setValueLength(Integer.parseInt(type.substring(open + 1, type.indexOf(')')).trim()));
                    } catch (RuntimeException ignored) {
                    }
                }
                if (!c.isNull(4))
                    field.setDefaultValue(defaultValue(fieldType, c.getString(4)));
                fields.add(field);
                declared.add(type);
            }
        }
        if (oidColumn == null)
            oidColumn = "rowid";
        if (gpkg.has("gpkg_data_columns")) {
            try (Cursor c = gpkg.db().rawQuery("SELECT column_name, title FROM gpkg_data_columns WHERE table_name = ?",
                    new String[]{name})) {
                while (c.moveToNext()) {
                    Field f = field(c.getString(0));
                    if (f != null && c.getString(1) != null)
                        f.setAliasName(c.getString(1));
                }
            }
        }
    }

    public static int shapeType(String geometryTypeName) {
        switch (geometryTypeName.toUpperCase(Locale.ROOT)) {
            case "POINT":
                return Shape.POINT;
            case "MULTIPOINT":
                return Shape.MULTIPOINT;
            case "LINESTRING":
            case "MULTILINESTRING":
            case "CURVE":
            case "MULTICURVE":
                return Shape.POLYLINE;
            case "POLYGON":
            case "MULTIPOLYGON":
            case "SURFACE":
            case "MULTISURFACE":
                return Shape.POLYGON;
            default:
                return Shape.EMPTY;
        }
    }

    public static String geometryTypeName(int shapeType) {
        switch (shapeType) {
            case Shape.POINT:
                return "POINT";
            case Shape.MULTIPOINT:
                return "MULTIPOINT";
            case Shape.POLYLINE:
                return "LINESTRING";
            case Shape.POLYGON:
                return "POLYGON";
            default:
                return "GEOMETRY";
        }
    }

    private static Field.Type fieldType(String type) {
        if (type.startsWith("TEXT") || type.startsWith("VARCHAR") || type.startsWith("CHAR") || type.isEmpty())
            return Field.Type.STRING;
        if (type.equals("BOOLEAN"))
            return Field.Type.BOOLEAN;
        if (type.equals("TINYINT") || type.equals("SMALLINT"))
            return Field.Type.SMALL_INTEGER;
        if (type.equals("MEDIUMINT"))
            return Field.Type.INTEGER;
        if (type.startsWith("INT") || type.equals("BIGINT"))
            return Field.Type.BIG_INTEGER;
        if (type.equals("FLOAT"))
            return Field.Type.SINGLE;
        if (type.equals("DOUBLE") || type.equals("REAL") || type.startsWith("NUMERIC"))
            return Field.Type.DOUBLE;
        if (type.equals("DATE") || type.equals("DATETIME"))
            return Field.Type.DATE;
        if (type.startsWith("BLOB"))
            return Field.Type.BLOB;
        return Field.Type.UNDEFINED;
    }

    /** The GeoPackage column type of a field. */
    public static String columnType(Field f) {
        switch (f.getType()) {
            case SMALL_INTEGER:
                return "SMALLINT";
            case INTEGER:
                return "MEDIUMINT";
            case BIG_INTEGER:
            case OID:
                return "INTEGER";
            case SINGLE:
                return "FLOAT";
            case DOUBLE:
                return "DOUBLE";
            case DATE:
                return "DATETIME";
            case BOOLEAN:
                return "BOOLEAN";
            case BLOB:
            case RASTER:
                return "BLOB";
            default:
                return f.getLength() > 0 ? "TEXT(" + f.getLength() + ")" : "TEXT";
        }
    }

    private static Object defaultValue(Field.Type type, String sql) {
        String text = sql.startsWith("'") && sql.endsWith("'") ? sql.substring(1, sql.length() - 1).replace("''", "'") : sql;
        try {
            switch (type) {
                case SMALL_INTEGER:
                case INTEGER:
                    return Integer.parseInt(text);
                case BIG_INTEGER:
                    return Long.parseLong(text);
                case DOUBLE:
                case SINGLE:
                    return Double.parseDouble(text);
                case BOOLEAN:
                    return text.equals("1") || text.equalsIgnoreCase("true");
                case STRING:
                    return text;
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The field of the column, or null. */
    public Field field(String column) {
        for (Field f : fields) {
            if (f.getName().equalsIgnoreCase(column))
                return f;
        }
        return null;
    }

    /** The table's field a given field stands for (OID and SHAPE by their type); null when none. */
    public Field resolve(Field field) {
        Field f = field(field.getName());
        if (f != null)
            return f;
        for (Field column : fields) {
            if (column.getType() == field.getType() && (field.getType() == Field.Type.OID || field.getType() == Field.Type.GEOMETRY))
                return column;
        }
        return null;
    }

    public Field oidField() {
        Field f = field(oidColumn);
        return f != null ? f : new Field(oidColumn, Field.Type.OID);
    }

    public Field shapeField() {
        return geometryColumn == null ? null : field(geometryColumn);
    }

    public SpatialReference spatialReference() {
        if (spatialReference == null)
            spatialReference = crs == null ? SpatialReference.unknown() : new SpatialReference(Handles.put(crs));
        return spatialReference;
    }

    private String declaredType(Field f) {
        int i = fields.indexOf(f);
        return i < 0 ? "" : declared.get(i);
    }

    // ---- values

    private static final ThreadLocal<SimpleDateFormat[]> DATES = ThreadLocal.withInitial(() -> {
        SimpleDateFormat[] formats = {new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US)};
        for (SimpleDateFormat f : formats)
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formats;
    });

    public static Calendar parseDate(String text) {
        String t = text.trim().replace("Z", "");
        for (SimpleDateFormat f : DATES.get()) {
            try {
                Date d = f.parse(t);
                Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                c.setTime(d);
                return c;
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public static String formatDate(Calendar calendar, boolean dateOnly) {
        SimpleDateFormat f = new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(calendar.getTime());
    }

    /** The value of column i of the SQLite row, as the engine gives it for the field's type. */
    public Object read(Cursor c, int i, Field f) {
        if (c.isNull(i))
            return null;
        switch (f.getType()) {
            case OID:
            case BIG_INTEGER:
                return c.getLong(i);
            case SMALL_INTEGER:
            case INTEGER:
                return c.getInt(i);
            case DOUBLE:
                return c.getDouble(i);
            case SINGLE:
                return c.getFloat(i);
            case BOOLEAN:
                return c.getType(i) == Cursor.FIELD_TYPE_STRING ? Boolean.parseBoolean(c.getString(i)) : c.getInt(i) != 0;
            case DATE:
                if (c.getType(i) == Cursor.FIELD_TYPE_STRING)
                    return parseDate(c.getString(i));
                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(c.getLong(i));
                return cal;
            case GEOMETRY:
                try {
                    return Geometry.of(GpkgBlob.decode(c.getBlob(i), null), spatialReference());
                } catch (Exception e) {
                    return null;
                }
            case BLOB:
            case RASTER:
                return c.getBlob(i);
            default:
                return c.getType(i) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i) : c.getString(i);
        }
    }

    /** Puts the value for the field into the SQLite row. */
    public void put(ContentValues v, Field f, Object value) {
        String column = f.getName();
        if (value == null) {
            v.putNull(column);
            return;
        }
        switch (f.getType()) {
            case GEOMETRY: {
                Geometry g = (Geometry) value;
                Crs from = Geodesy.crs(g.getSpatialReference());
                Shape shape = Geometry.shapeOf(g).copy();
                if (from != null && crs != null)
                    shape.projectInPlace(from, crs);
                if (!hasZ && shape.hasZ) {
                    shape.hasZ = false;
                } else if (hasZ && !shape.hasZ) {
                    shape.hasZ = true;
                    for (ArrayList<double[]> part : shape.parts)
                        for (double[] p : part)
                            p[2] = 0;
                }
                shape.hasM = hasM && shape.hasM;
                v.put(column, GpkgBlob.encode(shape, srsId));
                return;
            }
            case DATE: {
                Calendar cal;
                if (value instanceof Calendar) {
                    cal = (Calendar) value;
                } else if (value instanceof Date) {
                    cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    cal.setTime((Date) value);
                } else {
                    cal = parseDate(value.toString());
                }
                if (cal == null)
                    v.putNull(column);
                else
                    v.put(column, formatDate(cal, declaredType(f).equals("DATE")));
                return;
            }
            case BOOLEAN:
                v.put(column, value instanceof Boolean ? ((Boolean) value ? 1 : 0) : Boolean.parseBoolean(value.toString()) ? 1 : 0);
                return;
            case OID:
            case SMALL_INTEGER:
            case INTEGER:
            case BIG_INTEGER:
                v.put(column, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim()));
                return;
            case SINGLE:
            case DOUBLE:
                v.put(column, value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim()));
                return;
            case BLOB:
            case RASTER:
                if (value instanceof byte[]) {
                    v.put(column, (byte[]) value);
                    return;
                }
                break;
            default:
                break;
        }
        v.put(column, value.toString());
    }

    private ContentValues values(Map<Field, ?> data) {
        ContentValues v = new ContentValues();
        for (Map.Entry<Field, ?> e : data.entrySet()) {
            Field f = resolve(e.getKey());
            if (f != null && f.getType() != Field.Type.OID)
                put(v, f, e.getValue());
        }
        return v;
    }

    private double[] extentOf(Map<Field, ?> data) {
        for (Map.Entry<Field, ?> e : data.entrySet()) {
            if (e.getValue() instanceof Geometry) {
                Geometry g = ((Geometry) e.getValue());
                Crs from = Geodesy.crs(g.getSpatialReference());
                Shape shape = Geometry.shapeOf(g).copy();
                if (from != null && crs != null)
                    shape.projectInPlace(from, crs);
                return shape.extent();
            }
        }
        return null;
    }

    /** Records the extent (xmin, ymin, xmax, ymax) of rows the engine added itself. */
    public void touchExtent(double[] extent) {
        gpkg.touch(name, extent);
    }

    // ---- rows

    public long insert(Map<Field, ?> data) {
        long oid = gpkg.db().insertOrThrow(GeoPackage.quote(name), oidColumn, values(data));
        gpkg.touch(name, extentOf(data));
        return oid;
    }

    public void update(long oid, Map<Field, ?> data) {
        ContentValues v = values(data);
        if (v.size() == 0)
            return;
        gpkg.db().update(GeoPackage.quote(name), v, GeoPackage.quote(oidColumn) + " = ?", new String[]{String.valueOf(oid)});
        gpkg.touch(name, extentOf(data));
    }

    public boolean delete(long oid) {
        int n = gpkg.db().delete(GeoPackage.quote(name), GeoPackage.quote(oidColumn) + " = ?", new String[]{String.valueOf(oid)});
        if (n > 0) {
            if (gpkg.has(name + GeoPackage.ATTACH))
                gpkg.db().delete(GeoPackage.quote(name + GeoPackage.ATTACH), "REL_OBJECTID = ?", new String[]{String.valueOf(oid)});
            gpkg.touch(name, null);
        }
        return n > 0;
    }

    public void addField(Field field) {
        if (field(field.getName()) != null)
            return;
        gpkg.db().execSQL("ALTER TABLE " + GeoPackage.quote(name) + " ADD COLUMN " + GeoPackage.quote(field.getName()) + " "
                + (field.getType() == Field.Type.GEOMETRY ? "BLOB" : columnType(field)));
        load();
    }

    public void deleteField(String column) {
        gpkg.db().execSQL("ALTER TABLE " + GeoPackage.quote(name) + " DROP COLUMN " + GeoPackage.quote(column));
        load();
    }

    /** Runs the filter (null: all rows, all fields); rows come in key order. */
    public RowSet query(Filter filter) {
        List<Field> selected = new ArrayList<>();
        if (filter == null || filter.fields.isEmpty()) {
            selected.addAll(fields);
        } else {
            Field oid = oidField();
            selected.add(oid);
            for (Field f : filter.fields) {
                Field column = resolve(f);
                if (column != null && !selected.contains(column))
                    selected.add(column);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < selected.size(); i++)
            sql.append(i == 0 ? "" : ", ").append(GeoPackage.quote(selected.get(i).getName()));
        sql.append(" FROM ").append(GeoPackage.quote(name));
        List<String> args = new ArrayList<>();
        String where = filter == null ? null : where(filter, args);
        if (where != null)
            sql.append(" WHERE ").append(where);
        sql.append(" ORDER BY ").append(GeoPackage.quote(oidColumn));
        if (filter != null && filter.limit > 0)
            sql.append(" LIMIT ").append(filter.limit).append(" OFFSET ").append(filter.offset);
        return new RowSet(this, selected, gpkg.db().rawQuery(sql.toString(), args.toArray(new String[0])));
    }

    /** The filter's condition in SQL with its values added to args; null for all rows. */
    public String where(Filter filter, List<String> args) {
        List<String> parts = new ArrayList<>();
        if (!filter.oids.isEmpty()) {
            StringBuilder in = new StringBuilder(GeoPackage.quote(oidColumn)).append(" IN (");
            for (int i = 0; i < filter.oids.size(); i++) {
                in.append(i == 0 ? "?" : ", ?");
                args.add(String.valueOf(filter.oids.get(i)));
            }
            parts.add(in.append(')').toString());
        }
        WhereClause clause = filter.where;
        if (clause != null) {
            if (clause.getText() != null) {
                if (!clause.getText().trim().isEmpty())
                    parts.add("(" + clause.getText() + ")");
            } else {
                Field f = resolve(clause.getExpression().getField());
                String column = GeoPackage.quote(f == null ? clause.getExpression().getField().getName() : f.getName());
                Object value = clause.getValue();
                if (value == null) {
                    parts.add(column + " IS NULL");
                } else {
                    ContentValues v = new ContentValues();
                    if (f != null)
                        put(v, f, value);
                    Object stored = f == null ? value : v.get(f.getName());
                    parts.add(column + " " + clause.getOperatorSql() + " ?");
                    args.add(String.valueOf(stored));
                }
            }
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    public int count(Filter filter) {
        List<String> args = new ArrayList<>();
        String where = filter == null ? null : where(filter, args);
        try (Cursor c = gpkg.db().rawQuery("SELECT count(*) FROM " + GeoPackage.quote(name) + (where == null ? "" : " WHERE " + where),
                args.toArray(new String[0]))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
