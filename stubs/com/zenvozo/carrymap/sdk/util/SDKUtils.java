// Stand-in for the map engine's SDKUtils: UI-thread helpers and display unit conversions.
package com.zenvozo.carrymap.sdk.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.zenvozo.carrymap.sdk.SDK;

public final class SDKUtils {
    private static final Handler main = new Handler(Looper.getMainLooper());

    private SDKUtils() {
    }

    private static DisplayMetrics metrics() {
        return SDK.getContext().getResources().getDisplayMetrics();
    }

    /** Runs at once on the UI thread, else posts it there. */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            main.post(runnable);
    }

    /** Notes a call made off the UI thread in the log; never throws, as callers also run on workers. */
    public static void assertUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            Log.d("SDKUtils", "Called off the UI thread: " + Thread.currentThread().getName());
    }

    public static void assertThreadInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
    }

    public static float dipToPixel(float dip) {
        return dip * metrics().density;
    }

    public static int mmToPx(double mm) {
        return (int) Math.round(mm * metrics().xdpi / 25.4);
    }

    public static double pxToMm(int px) {
        return px * 25.4 / metrics().xdpi;
    }

    /** Typographic points to millimetres. */
    public static double ptToMm(int pt) {
        return pt * 25.4 / 72.0;
    }

    /** The angle from b to a in degrees, in [-180, 180). */
    public static double getDegreeDiff(double a, double b) {
        double diff = (a - b) % 360.0;
        if (diff < -180.0)
            diff += 360.0;
        else if (diff >= 180.0)
            diff -= 360.0;
        return diff;
    }

    public static void setBackground(View view, Drawable drawable) {
        if (view != null)
            view.setBackground(drawable);
    }
}
