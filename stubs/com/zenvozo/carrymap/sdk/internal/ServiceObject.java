// Part of the map engine stand-in: the engine object behind a MapService handle (dynamic, image and tile
// services): name, extents, spatial reference, drawing, images of an extent, and identify.
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Collections;
import java.util.List;

public abstract class ServiceObject implements Typed, Painter {
    public static final int TYPE = 40001;

    public String name = "";
    public String description = "";
    /** null: unknown spatial reference. */
    public Crs crs;
    public double[] fullExtent = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    public double[] initialExtent;

    public boolean isValid() {
        return true;
    }

    /** The ids of the layers drawn at first. */
    public int[] layerIds() {
        return new int[]{0};
    }

    public int units() {
        return crs == null ? 0 : crs.getUnits();
    }

    /** Draws the layers of the ids (null: the visible ones). */
    public void paint(Canvas canvas, Viewport viewport, Cancel cancel, int[] layerIds) {
        paint(canvas, viewport, cancel);
    }

    /** An image of the extent (in crs) at the size, drawn by paint. */
    public Bitmap requestImage(double[] extent, Crs crs, int width, int height, int dpi, int[] layerIds, Cancel cancel) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Viewport viewport = new Viewport(crs, (extent[0] + extent[2]) / 2, (extent[1] + extent[3]) / 2, 1, 0, width,
                height, dpi);
        viewport = viewport.moved(viewport.centerX, viewport.centerY,
                viewport.resolutionToFit(extent[2] - extent[0], extent[3] - extent[1]), 0);
        paint(new Canvas(bitmap), viewport, cancel, layerIds);
        return bitmap;
    }

    /** The features at the request's position; none by default. */
    public List<ServiceFeature> identify(IdentifyRequest request) {
        return Collections.emptyList();
    }

    @Override
    public int typeId() {
        return TYPE;
    }

    @Override
    public boolean isA(int typeId) {
        return typeId == TYPE || typeId == typeId();
    }

    /** What MapService.identify asks: a position (and geometry) in the view of a map. */
    public static final class IdentifyRequest {
        public Shape geometry;
        public Crs crs;
        public double x, y, planarScale;
        public int width, height, dpi, tolerance, identifyType;
        public boolean returnGeometry, topmostOnly;
        public int[] layerIds;
        /** layer id, QueryFilter handle, ... */
        public Object[] layerDefs;
        /** the dynamic layer's carto layers, or empty. */
        public Object[] layers;
        public Cancel cancel;

        /** The search radius in map units: tolerance pixels at the planar scale. */
        public double radius() {
            Viewport v = new Viewport(crs, x, y, 1, 0, width, height, dpi);
            return Math.max(1, tolerance) * v.resolutionOf(planarScale);
        }
    }
}
