// Part of the map engine stand-in: the engine object behind an Attachments handle: a table and its attachment
// table "<table>__ATTACH" (ATTACHMENTID, REL_OBJECTID, CONTENT_TYPE, ATT_NAME, DATA_SIZE, DATA), and the copy of
// a table with its attachments to another workspace.
package com.zenvozo.carrymap.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvozo.carrymap.sdk.geodatabase.Field;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Attach {
    public static final Field ATTACHMENTID = new Field("ATTACHMENTID", Field.Type.OID);
    public static final Field REL_OBJECTID = new Field("REL_OBJECTID", Field.Type.BIG_INTEGER);
    public static final Field CONTENT_TYPE = new Field("CONTENT_TYPE", Field.Type.STRING);
    public static final Field ATT_NAME = new Field("ATT_NAME", Field.Type.STRING);
    public static final Field DATA_SIZE = new Field("DATA_SIZE", Field.Type.BIG_INTEGER);
    public static final Field DATA = new Field("DATA", Field.Type.BLOB);

    public final GpkgTable table;
    private GpkgTable attachments;

    public Attach(GpkgTable table, GpkgTable attachments) {
        this.table = table;
        this.attachments = attachments;
    }

    /** The attachment table, or null when there is none yet. */
    public GpkgTable attachments() {
        if (attachments == null)
            attachments = table.gpkg.openTable(table.name + GeoPackage.ATTACH);
        return attachments;
    }

    public GpkgTable createAttachments(Field[] extra) {
        if (attachments() != null)
            return attachments;
        List<Field> fields = new ArrayList<>(Arrays.asList(ATTACHMENTID, REL_OBJECTID, CONTENT_TYPE, ATT_NAME, DATA_SIZE, DATA));
        fields.addAll(Arrays.asList(extra));
        attachments = table.gpkg.createTable(table.name + GeoPackage.ATTACH, fields.toArray(new Field[0]), Shape.EMPTY,
                null, null, false, false);
        return attachments;
    }

    /** Attachment rows where the column equals the value, or whose feature the filter selects; null without a table. */
    public RowSet query(Field column, long value, Filter features) {
        GpkgTable t = attachments();
        if (t == null)
            return null;
        List<String> args = new ArrayList<>();
        String where;
        if (features == null) {
            where = GeoPackage.quote(t.resolve(column).getName()) + " = ?";
            args.add(String.valueOf(value));
        } else {
            String condition = table.where(features, args);
            where = "REL_OBJECTID IN (SELECT " + GeoPackage.quote(table.oidColumn) + " FROM " + GeoPackage.quote(table.name)
                    + (condition == null ? "" : " WHERE " + condition) + ")";
        }
        return new RowSet(t, t.fields, t.gpkg.db().rawQuery("SELECT * FROM " + GeoPackage.quote(t.name) + " WHERE " + where
                + " ORDER BY " + GeoPackage.quote(t.oidColumn), args.toArray(new String[0])));
    }

    public long add(long oid, String name, String contentType, InputStream content, Object[] fieldValues) throws IOException {
        GpkgTable t = createAttachments(new Field[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = content.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        ContentValues v = new ContentValues();
        v.put("REL_OBJECTID", oid);
        v.put("CONTENT_TYPE", contentType);
        v.put("ATT_NAME", name);
        v.put("DATA_SIZE", bytes.size());
        v.put("DATA", bytes.toByteArray());
        int extra = 6;
        for (int i = 0; fieldValues != null && i < fieldValues.length && extra + i < t.fields.size(); i++)
            t.put(v, t.fields.get(extra + i), fieldValues[i]);
        return t.gpkg.db().insertOrThrow(GeoPackage.quote(t.name), null, v);
    }

    public void remove(long oid, long attachmentId) {
        GpkgTable t = attachments();
        if (t != null)
            t.gpkg.db().delete(GeoPackage.quote(t.name), GeoPackage.quote(t.oidColumn) + " = ? AND REL_OBJECTID = ?",
                    new String[]{String.valueOf(attachmentId), String.valueOf(oid)});
    }

    /**
     * Copies the rows the filter selects (all for null), keys kept, to a new table of that name in the
     * GeoPackage, with their attachments; false when the name is taken or the copy was canceled.
     */
    public boolean copyTo(GeoPackage target, String name, Filter filter, long cancel) {
        if (target.has(name))
            return false;
        GpkgTable copy = target.createTable(name, table.fields.toArray(new Field[0]), table.shapeType, table.crs,
                null, table.hasZ, table.hasM);
        List<String> args = new ArrayList<>();
        String where = filter == null ? null : table.where(filter, args);
        double[] extent = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        boolean done = false;
        target.db().beginTransaction();
        try {
            if (!copyRows(table, copy, where, args, cancel, extent))
                return false;
            GpkgTable from = attachments();
            if (from != null) {
                List<String> relArgs = new ArrayList<>(args);
                String rel = "REL_OBJECTID IN (SELECT " + GeoPackage.quote(table.oidColumn) + " FROM "
                        + GeoPackage.quote(table.name) + (where == null ? "" : " WHERE " + where) + ")";
                GpkgTable to = new Attach(copy, null).createAttachments(
                        from.fields.subList(Math.min(6, from.fields.size()), from.fields.size()).toArray(new Field[0]));
                if (!copyRows(from, to, rel, relArgs, cancel, null))
                    return false;
            }
            target.touch(name, Double.isNaN(extent[0]) ? null : extent);
            target.db().setTransactionSuccessful();
            done = true;
            return true;
        } finally {
            target.db().endTransaction();
            if (!done)
                target.dropTable(name);
        }
    }

    private static boolean copyRows(GpkgTable from, GpkgTable to, String where, List<String> args, long cancel, double[] extent) {
        try (Cursor c = from.gpkg.db().rawQuery("SELECT * FROM " + GeoPackage.quote(from.name)
                + (where == null ? "" : " WHERE " + where), args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                if (!Cancel.isContinue(cancel))
                    return false;
                ContentValues v = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            v.put(column, c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            v.put(column, c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            v.put(column, c.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            v.put(column, c.getBlob(i));
                            if (extent != null && column.equalsIgnoreCase(from.geometryColumn))
                                grow(extent, c.getBlob(i));
                            break;
                        default:
                            v.putNull(column);
                    }
                }
                to.gpkg.db().insertOrThrow(GeoPackage.quote(to.name), null, v);
            }
        }
        return true;
    }

    private static void grow(double[] extent, byte[] blob) {
        try {
            double[] e = GpkgBlob.decode(blob, null).extent();
            if (Double.isNaN(e[0]))
                return;
            for (int i = 0; i < 4; i++)
                extent[i] = Double.isNaN(extent[i]) ? e[i] : i < 2 ? Math.min(extent[i], e[i]) : Math.max(extent[i], e[i]);
        } catch (Exception ignored) {
        }
    }
}
