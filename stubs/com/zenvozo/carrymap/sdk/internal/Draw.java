// Part of the map engine stand-in: drawing helpers of the map view's renderers: shapes from map coordinates
// to device pixels, and drawing them with a symbol (its engine SymbolDef) or plainly.
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public final class Draw {
    private Draw() {
    }

    /** The shape (in crs; null: the viewport's) in the viewport's device pixels. */
    public static Shape toDevice(Shape shape, Crs crs, Viewport viewport) {
        Shape device = shape.copy();
        if (crs != null && viewport.crs != null)
            device.projectInPlace(crs, viewport.crs);
        for (ArrayList<double[]> part : device.parts) {
            for (double[] p : part) {
                float[] xy = viewport.toDevice(p[0], p[1]);
                p[0] = xy[0];
                p[1] = xy[1];
            }
        }
        return device;
    }

    /** Draws the shape with the symbol of the handle, or plainly in the color when there is none. */
    public static void shape(Canvas canvas, Shape deviceShape, long symbol, Viewport viewport, int color) {
        SymbolDef def = SymbolDef.of(symbol);
        if (def != null) {
            def.draw(canvas, deviceShape, (float) (viewport.dpi / 25.4), (float) viewport.rotation);
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        float density = canvas.getDensity() > 0 ? canvas.getDensity() / 160f : 1;
        if (deviceShape.type == Shape.POINT || deviceShape.type == Shape.MULTIPOINT) {
            for (ArrayList<double[]> part : deviceShape.parts)
                for (double[] p : part)
                    canvas.drawCircle((float) p[0], (float) p[1], 5 * density, paint);
            return;
        }
        Path path = new Path();
        for (ArrayList<double[]> part : deviceShape.parts) {
            for (int i = 0; i < part.size(); i++) {
                double[] p = part.get(i);
                if (i == 0)
                    path.moveTo((float) p[0], (float) p[1]);
                else
                    path.lineTo((float) p[0], (float) p[1]);
            }
            if (deviceShape.type == Shape.POLYGON)
                path.close();
        }
        if (deviceShape.type == Shape.POLYGON) {
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(Math.min(paint.getAlpha(), 96));
            canvas.drawPath(path, paint);
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        canvas.drawPath(path, paint);
    }

    public static Shape point(double x, double y) {
        Shape shape = new Shape(Shape.POINT, false, false);
        shape.lastPart().add(new double[]{x, y, Double.NaN, Double.NaN});
        return shape;
    }
}
