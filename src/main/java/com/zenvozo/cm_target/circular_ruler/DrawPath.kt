package com.zenvozo.cm_target.circular_ruler

import android.graphics.PointF

/** A ring in screen pixels: its parts, each a line through its points. */
internal data class DrawPath(val parts: List<Part>) {
    data class Part(val points: List<PointF>)
}
