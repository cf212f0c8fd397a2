/*
 * Draws one line of bold, horizontally centred text with an outline. The text is drawn twice at
 * the same point: first with the stroke paint in the ruler border colour and width, then filled
 * with the middle paint on top, so the stroke shows around the glyphs.
 */
package com.zenvozo.cm_target.compass_view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import com.zenvozo.cm_icons.R

class StrokeTextView(context: Context) : View(context) {

    private val textMiddlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    private val textBorderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = context.resources.getColor(R.color.color_circular_ruler_border, null)
        strokeWidth =
            context.resources.getDimensionPixelSize(R.dimen.circular_ruler_size).toFloat()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * The initializer writes the backing field without running the setter, so both paints get this
     * size only once textSize is assigned.
     */
    var textSize = context.resources.getDimension(R.dimen.compass_view_text_size)
        set(value) {
            field = value
            textMiddlePaint.textSize = field
            textBorderPaint.textSize = field
        }

    fun setTextColor(color: Int) {
        textMiddlePaint.color = color
    }

    var text = ""

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val xCenter = measuredWidth.toFloat()
        val yCenter = measuredHeight.toFloat()
        val bounds = Rect()
        textBorderPaint.getTextBounds(text, 0, text.length, bounds)
        val textHeight = bounds.height().toFloat()
        // The baseline comes from the stroke paint's bounds. For example, a height of 100 and a
        // text height of 20 give (100 - 20) / 2 + 20 = 60, which centres the text vertically.
        canvas.drawText(text, xCenter / 2f, ((yCenter - textHeight) / 2f) + textHeight, textBorderPaint)
        canvas.drawText(text, xCenter / 2f, ((yCenter - textHeight) / 2f) + textHeight, textMiddlePaint)
    }
}
