/*
 * Receives the ruler's lines, ring labels and centre cross for drawing.
 */
package com.zenvozo.cm_target.circular_ruler

import android.graphics.PointF

internal interface ICircularRulerRenderer {
    fun drawLine(start: PointF, stop: PointF)
    fun drawText(text: String, point: PointF)
    fun drawCenter(center: PointF)
}
