// Part of the map engine stand-in: the engine object behind a TileService made from an image service: the
// source's images cut into tiles of a grid (origin, tile size, levels of scale), kept in memory once drawn.
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.LruCache;

public final class TileServiceObject extends ServiceObject {
    private final ServiceObject source;
    private final double originX, originY;
    private final int dpi, tileSize;
    private final double[] resolutions;
    private final int[] layerIds;
    private final LruCache<String, Bitmap> tiles = new LruCache<>(64);

    public TileServiceObject(ServiceObject source, Crs crs, double originX, double originY, int dpi, int tileSize,
                             double[] scales, double[] resolutions, int[] layerIds) {
        this.source = source;
        this.crs = crs != null ? crs : source.crs;
        this.originX = originX;
        this.originY = originY;
        this.dpi = dpi > 0 ? dpi : 96;
        this.tileSize = tileSize > 0 ? tileSize : 256;
        this.layerIds = layerIds;
        name = source.name;
        description = source.description;
        fullExtent = source.fullExtent;
        initialExtent = source.initialExtent;
        if (resolutions == null || resolutions.length != scales.length) {
            Viewport v = new Viewport(this.crs, 0, 0, 1, 0, 1, 1, this.dpi);
            resolutions = new double[scales.length];
            for (int i = 0; i < scales.length; i++)
                resolutions[i] = v.resolutionOf(scales[i]);
        }
        this.resolutions = resolutions;
    }

    @Override
    public boolean isValid() {
        return source.isValid();
    }

    /** The level's resolution nearest the viewport's (the viewport's own when there are no levels). */
    private double level(double resolution) {
        double best = resolution;
        for (double r : resolutions)
            if (best == resolution || Math.abs(Math.log(r / resolution)) < Math.abs(Math.log(best / resolution)))
                best = r;
        return best;
    }

    @Override
    public void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        double res = level(viewport.resolution);
        double span = res * tileSize;
        double[] e = viewport.extent();
        long c0 = (long) Math.floor((e[0] - originX) / span), c1 = (long) Math.floor((e[2] - originX) / span);
        long r0 = (long) Math.floor((originY - e[3]) / span), r1 = (long) Math.floor((originY - e[1]) / span);
        if ((c1 - c0 + 1) * (r1 - r0 + 1) > 400)
            return;
        for (long r = r0; r <= r1; r++) {
            for (long c = c0; c <= c1; c++) {
                if (cancel != null && cancel.isCanceled())
                    return;
                double xMin = originX + c * span, yMax = originY - r * span;
                String key = res + "/" + c + "/" + r;
                Bitmap tile = tiles.get(key);
                if (tile == null) {
                    tile = source.requestImage(new double[]{xMin, yMax - span, xMin + span, yMax}, crs, tileSize,
                            tileSize, dpi, layerIds, cancel);
                    tiles.put(key, tile);
                }
                float[] topLeft = viewport.toDevice(xMin, yMax);
                Matrix m = new Matrix();
                float k = (float) (res / viewport.resolution);
                m.postScale(k, k);
                m.postRotate((float) -viewport.rotation);
                m.postTranslate(topLeft[0], topLeft[1]);
                canvas.drawBitmap(tile, m, null);
            }
        }
    }
}
