// Part of the map engine stand-in: an engine object that draws itself (a layer's features or tiles, a map of
// layers) onto a canvas whose pixels are the viewport's device pixels.
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Canvas;

public interface Painter {
    /** cancel may be null; a long drawing stops when it is canceled. */
    void paint(Canvas canvas, Viewport viewport, Cancel cancel);
}
