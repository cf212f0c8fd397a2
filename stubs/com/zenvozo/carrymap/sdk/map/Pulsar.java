// Stand-in for the map engine's Pulsar: a marker that pulses at a point of the map (a circle of the color whose
// radius, in pixels, swings between the minimum and the maximum about once a second).
package com.zenvozo.carrymap.sdk.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

public class Pulsar {
    private static final long PERIOD = 1000;

    private final int color;
    private final float minRadius;
    private final float maxRadius;

    public Pulsar(int color, float minRadius, float maxRadius) {
        this.color = color;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
    }

    /** Draws the pulse of this moment at the device point. */
    public void draw(Canvas canvas, float x, float y) {
        double phase = (SystemClock.uptimeMillis() % PERIOD) / (double) PERIOD;
        float t = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * phase));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha((int) (Color.alpha(color) * (1 - 0.6f * t)));
        canvas.drawCircle(x, y, minRadius + (maxRadius - minRadius) * t, paint);
    }
}
