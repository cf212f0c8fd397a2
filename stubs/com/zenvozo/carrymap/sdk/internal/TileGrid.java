// Part of the map engine stand-in: a service of ready-made tiles on a grid (origin, tile size and the resolution
// of each level) in its own crs: it draws the level nearest the viewport's resolution, each tile placed by its
// corners projected into the viewport (so tiles also show in another crs), and keeps drawn tiles in memory.
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.LruCache;

import java.io.IOException;

public abstract class TileGrid extends ServiceObject {
    /** The Web Mercator grid of XYZ tiles: origin and level 0 resolution (256 px tiles). */
    public static final double WEB_ORIGIN = 20037508.342789244, WEB_RESOLUTION_0 = 156543.03392804097;

    protected double originX, originY;
    protected int tileSize = 256;
    /** Resolution (crs units per pixel) of each level, by level number. */
    protected double[] resolutions = new double[0];
    protected int minLevel;
    private boolean webGrid;
    private final LruCache<String, Bitmap> tiles = new LruCache<>(96);

    /** The tile's image bytes (PNG, JPEG, ...); null when there is none. */
    protected abstract byte[] loadTile(int level, int column, int row) throws IOException;

    protected void webMercator(int minZoom, int maxZoom) {
        crs = Crs.fromEpsg(3857);
        webGrid = true;
        originX = -WEB_ORIGIN;
        originY = WEB_ORIGIN;
        tileSize = 256;
        minLevel = minZoom;
        resolutions = new double[maxZoom + 1];
        for (int z = 0; z <= maxZoom; z++)
            resolutions[z] = WEB_RESOLUTION_0 / Math.pow(2, z);
        if (Double.isNaN(fullExtent[0]))
            fullExtent = new double[]{-WEB_ORIGIN, -WEB_ORIGIN, WEB_ORIGIN, WEB_ORIGIN};
    }

    /** How many tiles a row or column of the level has at most. */
    protected long tilesAcross(int level) {
        return webGrid ? 1L << level : Long.MAX_VALUE;
    }

    public int getTileWidth() {
        return tileSize;
    }

    public int getTileHeight() {
        return tileSize;
    }

    /** The level whose resolution is nearest the resolution (in this crs), within minLevel and the last level. */
    protected int level(double resolution) {
        int best = Math.min(minLevel, resolutions.length - 1);
        for (int i = best; i < resolutions.length; i++) {
            if (Math.abs(Math.log(resolutions[i] / resolution)) < Math.abs(Math.log(resolutions[best] / resolution)))
                best = i;
        }
        return best;
    }

    @Override
    public void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        if (resolutions.length == 0)
            return;
        double[] e = viewport.extent();
        boolean same = viewport.crs == null || crs == null || viewport.crs.sameAs(crs);
        if (!same) {
            double[] xy = {e[0], e[1], e[2], e[1], e[2], e[3], e[0], e[3], (e[0] + e[2]) / 2, (e[1] + e[3]) / 2};
            viewport.crs.project(xy, 0, 5, 2, crs);
            e = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (int i = 0; i < 8; i += 2) {
                if (Double.isNaN(xy[i]) || Double.isInfinite(xy[i]))
                    continue;
                e[0] = Math.min(e[0], xy[i]);
                e[1] = Math.min(e[1], xy[i + 1]);
                e[2] = Math.max(e[2], xy[i]);
                e[3] = Math.max(e[3], xy[i + 1]);
            }
            if (e[0] > e[2])
                return;
        }
        int level = level((e[2] - e[0]) / Math.max(1, viewport.width));
        double span = resolutions[level] * tileSize;
        long c0 = (long) Math.floor((e[0] - originX) / span), c1 = (long) Math.floor((e[2] - originX) / span);
        long r0 = (long) Math.floor((originY - e[3]) / span), r1 = (long) Math.floor((originY - e[1]) / span);
        c0 = Math.max(0, c0);
        r0 = Math.max(0, r0);
        c1 = Math.min(c1, tilesAcross(level) - 1);
        r1 = Math.min(r1, tilesAcross(level) - 1);
        if ((c1 - c0 + 1) * (r1 - r0 + 1) > 400)
            return;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (long r = r0; r <= r1; r++) {
            for (long c = c0; c <= c1; c++) {
                if (cancel != null && cancel.isCanceled())
                    return;
                Bitmap tile = tile(level, (int) c, (int) r);
                if (tile == null)
                    continue;
                double xMin = originX + c * span, yMax = originY - r * span;
                double[] corners = {xMin, yMax, xMin + span, yMax, xMin + span, yMax - span, xMin, yMax - span};
                if (!same)
                    crs.project(corners, 0, 4, 2, viewport.crs);
                float[] dst = new float[8];
                for (int i = 0; i < 8; i += 2) {
                    float[] d = viewport.toDevice(corners[i], corners[i + 1]);
                    dst[i] = d[0];
                    dst[i + 1] = d[1];
                }
                float w = tile.getWidth(), h = tile.getHeight();
                Matrix m = new Matrix();
                if (m.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, dst, 0, 4))
                    canvas.drawBitmap(tile, m, paint);
            }
        }
    }

    private Bitmap tile(int level, int column, int row) {
        String key = level + "/" + column + "/" + row;
        Bitmap tile = tiles.get(key);
        if (tile != null)
            return tile;
        try {
            byte[] bytes = loadTile(level, column, row);
            tile = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
        if (tile != null)
            tiles.put(key, tile);
        return tile;
    }

    /** lon, lat bounds as an extent in Web Mercator. */
    public static double[] webExtent(double west, double south, double east, double north) {
        double[] xy = {west, south, east, north};
        Crs.WGS84.project(xy, 0, 2, 2, Crs.fromEpsg(3857));
        return xy;
    }
}
