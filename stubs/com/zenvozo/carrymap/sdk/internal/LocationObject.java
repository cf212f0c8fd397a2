// Part of the map engine stand-in: the engine object behind a LocationRenderer handle: the shown location
// (WGS84), its accuracy circle in the fill and outline colors, and the marker symbol turned by the bearing
// (given negated, as the location engine passes it).
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class LocationObject extends RendererObject {
    public volatile double latitude = Double.NaN, longitude = Double.NaN, bearing, accuracy;
    public volatile int fillColor = 0x332196F3, outlineColor = 0x802196F3;
    /** A reference of its own to the marker symbol, or 0. */
    public volatile long symbol;

    public LocationObject(ViewController controller) {
        super(controller, null);
    }

    public void setSymbol(long handle) {
        long old = symbol;
        symbol = handle == 0 ? 0 : Handles.addRef(handle);
        if (old != 0)
            Handles.release(old);
    }

    @Override
    public void draw(Canvas canvas, Viewport viewport, Cancel cancel) {
        if (!visible || Double.isNaN(latitude))
            return;
        double[] xy = viewport.crs == null ? new double[]{longitude, latitude}
                : Crs.WGS84.project(longitude, latitude, viewport.crs);
        float[] p = viewport.toDevice(xy[0], xy[1]);
        float radius = (float) (accuracy / viewport.metersPerUnit() / viewport.resolution);
        if (radius > 1) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(fillColor);
            canvas.drawCircle(p[0], p[1], radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(outlineColor);
            canvas.drawCircle(p[0], p[1], radius, paint);
        }
        canvas.save();
        canvas.rotate((float) (-bearing - viewport.rotation), p[0], p[1]);
        Draw.shape(canvas, Draw.point(p[0], p[1]), symbol, viewport.moved(viewport.centerX, viewport.centerY,
                viewport.resolution, 0), outlineColor | 0xFF000000);
        canvas.restore();
    }
}
