/*
 * Draws a rounded rectangle inset from the drawable's bounds by the stroke width. It fills the
 * shape with the background colour and then outlines it with the stroke colour, both at the given
 * alpha. The corner size is a diameter, so each corner's radius is half of it.
 */
package com.zenvozo.cm_location_info.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

class RectangleSideDrawable(
    backgroundColor: Int, strokeColor: Int,
    alpha: Int, strokeWidth: Float,
    cornerDiameter: Float
) : CalloutDrawable() {
    private val backgroundPaint: Paint
    private val strokePaint: Paint
    private val strokeWidth: Float
    private val cornerDiameter: Float

    init {
        backgroundPaint = Paint()
        backgroundPaint.setColor(backgroundColor)
        backgroundPaint.setAlpha(alpha)
        backgroundPaint.setStyle(Paint.Style.FILL)
        strokePaint = Paint()
        // A zero-radius shadow layer leaves the outline without a shadow.
        strokePaint.setShadowLayer(0f, 0f, 0f, 0)
        strokePaint.setAntiAlias(true)
        strokePaint.setColor(strokeColor)
        strokePaint.setAlpha(alpha)
        strokePaint.setStrokeWidth(strokeWidth)
        strokePaint.setStyle(Paint.Style.STROKE)
        this.strokeWidth = strokeWidth
        this.cornerDiameter = cornerDiameter
    }

    override fun draw(canvas: Canvas) {
        val rect = bounds
        val roundRect = RectF(rect)
        // Inset by the full stroke width on each side; bounds from 0 to 100 with a 2 px stroke
        // give a shape spanning 2 to 98.
        roundRect.inset(strokeWidth, strokeWidth)
        val cornerRect = RectF(0f, 0f, cornerDiameter, cornerDiameter)
        val y1 = roundRect.top
        val y2 = roundRect.bottom
        val path = Path()

        // Top-right corner.
        cornerRect.offsetTo(roundRect.right - cornerDiameter, y1)
        // Each later arcTo joins the previous arc's end to the new arc's start with a straight
        // edge, and close adds the final edge back to the top-right arc.
        path.arcTo(cornerRect, -90f, 90f)

        // Bottom-right corner.
        cornerRect.offsetTo(roundRect.right - cornerDiameter, y2 - cornerDiameter)
        path.arcTo(cornerRect, 0f, 90f)

        // Bottom-left corner.
        cornerRect.offsetTo(roundRect.left, y2 - cornerDiameter)
        path.arcTo(cornerRect, 90f, 90f)

        // Top-left corner.
        cornerRect.offsetTo(roundRect.left, y1)
        path.arcTo(cornerRect, 180f, 90f)
        path.close()
        canvas.drawPath(path, backgroundPaint)
        // The fill is drawn first so the outline stays on top of it.
        canvas.drawPath(path, strokePaint)
    }
}
