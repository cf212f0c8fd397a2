// Part of the map engine stand-in: the engine object of an .mbtiles file (SQLite: metadata and tiles tables,
// XYZ tiles in Web Mercator with TMS rows), read through android.database.sqlite.
package com.zenvozo.carrymap.sdk.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public final class MbTilesFile extends TileGrid {
    private SQLiteDatabase db;
    private final Map<String, String> metadata = new HashMap<>();

    public MbTilesFile(String path) {
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
                while (c.moveToNext())
                    metadata.put(c.getString(0), c.getString(1));
            }
            int minZoom, maxZoom;
            try (Cursor c = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null)) {
                if (!c.moveToFirst() || c.isNull(0))
                    throw new IllegalStateException("No tiles");
                minZoom = number("minzoom", c.getInt(0));
                maxZoom = number("maxzoom", c.getInt(1));
            }
            String[] bounds = metadata.containsKey("bounds") ? metadata.get("bounds").split(",") : new String[0];
            if (bounds.length == 4)
                fullExtent = webExtent(Double.parseDouble(bounds[0].trim()), Double.parseDouble(bounds[1].trim()),
                        Double.parseDouble(bounds[2].trim()), Double.parseDouble(bounds[3].trim()));
            webMercator(minZoom, maxZoom);
            try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles LIMIT 1", null)) {
                if (c.moveToFirst()) {
                    byte[] tile = c.getBlob(0);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(tile, 0, tile.length, options);
                    if (options.outWidth > 0 && options.outWidth != tileSize) {
                        tileSize = options.outWidth;
                        for (int z = 0; z < resolutions.length; z++)
                            resolutions[z] = 2 * WEB_ORIGIN / tileSize / Math.pow(2, z);
                    }
                }
            }
            name = metadata.containsKey("name") ? metadata.get("name") : "";
            description = metadata.containsKey("description") ? metadata.get("description") : "";
        } catch (RuntimeException e) {
            if (db != null)
                db.close();
            db = null;
        }
    }

    private int number(String key, int otherwise) {
        try {
            return Integer.parseInt(metadata.get(key).trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    @Override
    public boolean isValid() {
        return db != null;
    }

    @Override
    protected byte[] loadTile(int level, int column, int row) {
        if (db == null)
            return null;
        String[] args = {Integer.toString(level), Integer.toString(column), Long.toString((1L << level) - 1 - row)};
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                args)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }
}
