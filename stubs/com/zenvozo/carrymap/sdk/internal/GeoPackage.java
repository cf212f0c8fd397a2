// Part of the map engine stand-in: the engine workspace of a GeoPackage file (SQLite with the gpkg_* tables,
// through android.database.sqlite). One open connection per file, counted by the workspaces and tables using it.
package com.zenvozo.carrymap.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvozo.carrymap.sdk.geodatabase.Field;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps one SQLite connection per absolute file path in a shared map, with a reference count: open
 * reuses an entry whose database is still open and whose file still exists, or else opens the file
 * and, when it is new or has no gpkg_contents table, creates gpkg_spatial_ref_sys, gpkg_contents
 * and gpkg_geometry_columns. addRef and release change the count under the same lock as the map,
 * and the release that brings it to zero closes the database. Tables are created, listed, opened
 * and dropped together with their gpkg_contents and gpkg_geometry_columns rows. Spatial references
 * are mapped to srs_id values in both directions, and the srs_id-to-reference lookup is cached per
 * instance.
 */
public final class GeoPackage {
    /** Suffix of a feature class's attachment table. */
    public static final String ATTACH = "__ATTACH";
    private static final Map<String, GeoPackage> open = new HashMap<>();

    public final File file;
    private final SQLiteDatabase db;
    private final Map<Integer, Crs> crsCache = new HashMap<>();
    private int refs;

    private GeoPackage(File file, SQLiteDatabase db) {
        this.file = file;
        this.db = db;
    }

    /** Opens (a new reference to) the file's GeoPackage, making an empty one when the file is missing. */
    public static GeoPackage open(File file, boolean readOnly) throws IOException {
        String key = file.getAbsoluteFile().getPath();
        synchronized (open) {
            GeoPackage gpkg = open.get(key);
            if (gpkg == null || !gpkg.db.isOpen() || !file.exists()) {
                boolean exists = file.exists();
                if (!exists && readOnly)
                    throw new IOException("No such GeoPackage: " + file);
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Can't create " + dir);
                SQLiteDatabase db;
                try {
                    db = SQLiteDatabase.openDatabase(key, null,
                            SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (RuntimeException e) {
                    throw new IOException("Can't open " + file, e);
                }
                gpkg = new GeoPackage(file, db);
                try {
                    gpkg.initialize(exists);
                } catch (RuntimeException e) {
                    db.close();
                    throw new IOException("Not a GeoPackage: " + file, e);
                }
                open.put(key, gpkg);
            }
            gpkg.refs++;
            return gpkg;
        }
    }

    public GeoPackage addRef() {
        synchronized (open) {
            refs++;
        }
        return this;
    }

    public void release() {
        synchronized (open) {
            if (--refs <= 0) {
                db.close();
                open.remove(file.getAbsoluteFile().getPath(), this);
            }
        }
    }

    /**
     * Forgets the open GeoPackages, so that their files can be deleted or replaced: the next open reads
     * the file anew, while what still uses an old connection keeps it until released.
     */
    public static void forgetAll() {
        synchronized (open) {
            open.clear();
        }
    }

    public SQLiteDatabase db() {
        return db;
    }

    private void initialize(boolean exists) {
        if (exists && has("gpkg_contents"))
            return;
        db.execSQL("PRAGMA application_id = 1196444487");
        db.execSQL("PRAGMA user_version = 10300");
        db.execSQL("CREATE TABLE IF NOT EXISTS gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER NOT NULL PRIMARY KEY,"
                + " organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL,"
                + " identifier TEXT UNIQUE, description TEXT DEFAULT '', last_change DATETIME NOT NULL DEFAULT"
                + " (strftime('%Y-%m-%dT%H:%M:%fZ','now')), min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER,"
                + " CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL,"
                + " geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL,"
                + " CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name), CONSTRAINT uk_gc_table_name UNIQUE (table_name),"
                + " CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name),"
                + " CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id))");
        insertSrs("Undefined cartesian SRS", -1, "NONE", -1, "undefined", "undefined cartesian coordinate reference system");
        insertSrs("Undefined geographic SRS", 0, "NONE", 0, "undefined", "undefined geographic coordinate reference system");
        insertSrs("WGS 84 geodetic", 4326, "EPSG", 4326, Crs.WGS84.getWkt(),
                "longitude/latitude coordinates in decimal degrees on the WGS 84 spheroid");
    }

    private void insertSrs(String name, int id, String org, int orgId, String definition, String description) {
        ContentValues v = new ContentValues();
        v.put("srs_name", name);
        v.put("srs_id", id);
        v.put("organization", org);
        v.put("organization_coordsys_id", orgId);
        v.put("definition", definition == null ? "undefined" : definition);
        v.put("description", description);
        db.insertWithOnConflict("gpkg_spatial_ref_sys", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public boolean has(String table) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
                new String[]{table})) {
            return c.moveToFirst();
        }
    }

    public static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Feature and attribute tables, in the order they were added; attachment tables are left out. */
    public String[] dataSetNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT table_name FROM gpkg_contents WHERE data_type IN ('features', 'attributes')"
                + " ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                String name = c.getString(0);
                if (!(name.endsWith(ATTACH) && has(name.substring(0, name.length() - ATTACH.length()))))
                    names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    /** The table, or null when there is none of that name. */
    public GpkgTable openTable(String name) {
        if (name == null)
            return null;
        try (Cursor c = db.rawQuery("SELECT table_name FROM gpkg_contents WHERE table_name = ? COLLATE NOCASE",
                new String[]{name})) {
            if (!c.moveToFirst())
                return has(name) ? new GpkgTable(this, name) : null;
            return new GpkgTable(this, c.getString(0));
        }
    }

    /**
     * A new table of the fields (a feature class when it has a geometry field); the key column is the OID
     * field's name, "fid" when there is none.
     */
    public GpkgTable createTable(String name, Field[] fields, int shapeType, Crs crs, double[] extent, boolean hasZ,
                                 boolean hasM) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(name)).append(" (");
        String oid = "fid", geometry = null;
        for (Field f : fields) {
            if (f.getType() == Field.Type.OID)
                oid = f.getName();
        }
        sql.append(quote(oid)).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        for (Field f : fields) {
            if (f.getType() == Field.Type.OID)
                continue;
            if (f.getType() == Field.Type.GEOMETRY) {
                if (geometry != null)
                    continue;
                geometry = f.getName();
                sql.append(", ").append(quote(geometry)).append(' ').append(GpkgTable.geometryTypeName(shapeType));
            } else {
                sql.append(", ").append(quote(f.getName())).append(' ').append(GpkgTable.columnType(f));
                if (f.isRequired())
                    sql.append(" NOT NULL");
            }
        }
        sql.append(')');
        boolean features = geometry != null && shapeType != Shape.EMPTY;
        db.beginTransaction();
        try {
            db.execSQL(sql.toString());
            int srsId = features ? srsId(crs) : 0;
            ContentValues v = new ContentValues();
            v.put("table_name", name);
            v.put("data_type", features ? "features" : "attributes");
            v.put("identifier", name);
            v.put("last_change", now());
            if (features) {
                v.put("srs_id", srsId);
                if (extent != null && !Double.isNaN(extent[0])) {
                    v.put("min_x", extent[0]);
                    v.put("min_y", extent[1]);
                    v.put("max_x", extent[2]);
                    v.put("max_y", extent[3]);
                }
            }
            db.insertOrThrow("gpkg_contents", null, v);
            if (features) {
                ContentValues g = new ContentValues();
                g.put("table_name", name);
                g.put("column_name", geometry);
                g.put("geometry_type_name", GpkgTable.geometryTypeName(shapeType));
                g.put("srs_id", srsId);
                g.put("z", hasZ ? 1 : 0);
                g.put("m", hasM ? 1 : 0);
                db.insertOrThrow("gpkg_geometry_columns", null, g);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return new GpkgTable(this, name);
    }

    /** Drops the table with its attachment table and registrations. */
    public boolean dropTable(String name) {
        if (!has(name))
            return false;
        db.beginTransaction();
        try {
            for (String t : new String[]{name, name + ATTACH}) {
                db.execSQL("DROP TABLE IF EXISTS " + quote(t));
                db.delete("gpkg_geometry_columns", "table_name = ?", new String[]{t});
                if (has("gpkg_data_columns"))
                    db.delete("gpkg_data_columns", "table_name = ?", new String[]{t});
                db.delete("gpkg_contents", "table_name = ?", new String[]{t});
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** The srs_id of the reference, added to gpkg_spatial_ref_sys when needed; 0 when unknown. */
    public int srsId(Crs crs) {
        if (crs == null)
            return -1;
        if (crs.wkid != 0) {
            try (Cursor c = db.rawQuery("SELECT srs_id FROM gpkg_spatial_ref_sys WHERE organization = 'EPSG' COLLATE NOCASE"
                    + " AND organization_coordsys_id = ?", new String[]{String.valueOf(crs.wkid)})) {
                if (c.moveToFirst())
                    return c.getInt(0);
            }
            insertSrs(crs.getName(), crs.wkid, "EPSG", crs.wkid, crs.getWkt(), null);
            return crs.wkid;
        }
        int id;
        try (Cursor c = db.rawQuery("SELECT max(srs_id) FROM gpkg_spatial_ref_sys", null)) {
            c.moveToFirst();
            id = Math.max(100000, c.getInt(0) + 1);
        }
        String wkt = crs.getWkt();
        insertSrs(crs.getName(), id, "NONE", id, wkt, crs.getProj4());
        return id;
    }

    /** The reference of an srs_id; null when it is unknown or undefined. */
    public synchronized Crs crs(int srsId) {
        if (crsCache.containsKey(srsId))
            return crsCache.get(srsId);
        Crs crs = null;
        try (Cursor c = db.rawQuery("SELECT organization, organization_coordsys_id, definition, description"
                + " FROM gpkg_spatial_ref_sys WHERE srs_id = ?", new String[]{String.valueOf(srsId)})) {
            if (c.moveToFirst()) {
                String org = c.getString(0);
                if ("EPSG".equalsIgnoreCase(org))
                    crs = Crs.fromEpsg(c.getInt(1));
                if (crs == null && c.getString(2) != null && !"undefined".equals(c.getString(2)))
                    crs = Crs.fromWkt(c.getString(2));
                if (crs == null && c.getString(3) != null && c.getString(3).startsWith("+proj"))
                    crs = Crs.fromProj4(c.getString(3));
            }
        }
        crsCache.put(srsId, crs);
        return crs;
    }

    /** Marks the table changed now, its extent grown by the given one (xmin, ymin, xmax, ymax). */
    void touch(String table, double[] extent) {
        ContentValues v = new ContentValues();
        v.put("last_change", now());
        if (extent != null && !Double.isNaN(extent[0])) {
            try (Cursor c = db.rawQuery("SELECT min_x, min_y, max_x, max_y FROM gpkg_contents WHERE table_name = ?",
                    new String[]{table})) {
                if (c.moveToFirst() && !c.isNull(0)) {
                    extent = new double[]{Math.min(extent[0], c.getDouble(0)), Math.min(extent[1], c.getDouble(1)),
                            Math.max(extent[2], c.getDouble(2)), Math.max(extent[3], c.getDouble(3))};
                }
            }
            v.put("min_x", extent[0]);
            v.put("min_y", extent[1]);
            v.put("max_x", extent[2]);
            v.put("max_y", extent[3]);
        }
        db.update("gpkg_contents", v, "table_name = ?", new String[]{table});
    }

    public static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    public byte[] specialCharacters() {
        return new byte[]{'"', '"'};
    }
}
