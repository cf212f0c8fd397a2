/*
 * Draws a filled arrow pointing up: a triangular head spanning the full width over the top sixth
 * of the height, then a column of centered rectangles that get shorter toward the tail, with fixed
 * gaps between them. Sizes and color are read from resources in init. setArrowViewHeight changes
 * the height that onDraw uses, and setHidden switches the paint to the bg_fully_transparent color
 * and invalidates. onDraw builds a single Path and gets the rectangle heights from getLineHeights,
 * which uses countParts, to split the space left below the head.
 */
package com.zenvozo.cm_target.compass_view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.zenvozo.cm_icons.R

class ArrowView(context: Context) : View(context) {

    /**
     * Set once in init from a dimension resource; unlike the height, it has no setter.
     */
    val arrowViewWidth: Int
    val arrowViewHeight: Int
        get() = mArrowViewHeight

    private var arrowPaint: Paint? = null
    private val mSpaceCount = 2
    private val mMaxLines = 3

    /**
     * Backing value for arrowViewHeight. setArrowViewHeight replaces it without invalidating, so
     * the new height only appears on the next draw.
     */
    private var mArrowViewHeight: Int = 0
    private var mMarkerWidth: Int = 0
    private var mSpaceHeight: Int = 0
    private var mMinLineHeight: Int = 0
    private var mSpaceFromCenterHeight: Int = 0

    init {

        val resources = context.resources
        mMarkerWidth = resources.getDimensionPixelSize(R.dimen.compass_view_marker_size)
        arrowViewWidth = resources.getDimensionPixelSize(R.dimen.compass_view_arrow_width)
        mArrowViewHeight = resources.getDimensionPixelSize(R.dimen.compass_view_arrow_length)
        mSpaceHeight = resources.getDimensionPixelSize(R.dimen.compass_view_arrow_space)
        mMinLineHeight = resources.getDimensionPixelSize(R.dimen.compass_view_min_arrow_line_height)

        mSpaceFromCenterHeight = resources.getDimensionPixelSize(R.dimen.compass_view_padding_arrow_from_center)

        arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            strokeWidth = mMarkerWidth.toFloat()
            color = ResourcesCompat.getColor(resources, R.color.color_compass_arrow, null)
        }
    }

    fun setHidden(hidden: Boolean) {
        val resources = context.resources
        arrowPaint?.color = ResourcesCompat.getColor(
            resources,
            if (hidden) R.color.bg_fully_transparent else R.color.color_compass_arrow,
            null
        )
        invalidate()
    }

    fun setArrowViewHeight(height: Int): ArrowView {
        mArrowViewHeight = height
        return this
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val path = Path()

        val viewWidth = arrowViewWidth
        val viewHeight = arrowViewHeight

        // The head takes the top sixth of the height. The rest, minus two gaps and the center
        // padding, is shared among the rectangles. For example, a height of 180 gives a 30 px
        // head.
        val initialY = viewHeight / 6
        val halfViewWidth = viewWidth / 2

        val availableMaxLineHeight =
            viewHeight - initialY - (mSpaceCount * mSpaceHeight) - (mSpaceFromCenterHeight)

        path.moveTo(viewWidth.toFloat() / 2, 0f)
        path.lineTo(0f, initialY.toFloat())
        path.lineTo(viewWidth.toFloat(), initialY.toFloat())
        path.lineTo(viewWidth.toFloat() / 2, 0f)

        val lineHeights = getLineHeights(mMinLineHeight, availableMaxLineHeight)

        var prevY = initialY.toFloat()
        val paddingCenterHorizontal: Float = viewWidth.toFloat() / 2
        // Rectangles are half the view width and centered; a width of 40 makes them span x 10 to
        // 30.
        val startLinePos = paddingCenterHorizontal - (halfViewWidth / 2f)
        val endLinePos = paddingCenterHorizontal + (halfViewWidth / 2f)

        for (lineHeight in lineHeights) {
            val y = prevY + lineHeight

            path.moveTo(startLinePos, prevY)
            path.lineTo(startLinePos, y)
            path.lineTo(endLinePos, y)
            path.lineTo(endLinePos, prevY)
            path.lineTo(startLinePos, prevY)

            // The next rectangle starts one gap below the bottom of this one.
            prevY = y + mSpaceHeight
        }

        arrowPaint?.let { canvas.drawPath(path, it) }
    }

    // Reduces the line count until each part is at least minLineHeight tall
    private fun getLineHeights(minLineHeight: Int, maxLineHeight: Int): List<Int> {

        if (mMaxLines < 1) return emptyList()
        if (mMaxLines == 1) return listOf(maxLineHeight)

        var parts = countParts(mMaxLines)
        var nOfLines = mMaxLines

        // Drops one rectangle at a time while the smallest share (maxLineHeight / parts) is under
        // minLineHeight. With 120 px and a 20 px minimum, 3 lines stay (parts 6, share 20), giving
        // 60, 40 and 20. With 100 px the share of 16 is too small, so 2 lines (parts 3) give 66
        // and 33.
        while (nOfLines > 1 && (maxLineHeight / parts) < minLineHeight) {
            nOfLines--
            parts = countParts(nOfLines)
        }

        return mutableListOf<Int>().apply {
            // Heights fall from nOfLines shares down to one share, so the rectangle nearest the
            // head is the tallest. Integer division can leave a few pixels unused.
            for (i in nOfLines downTo 1) {
                add((maxLineHeight / parts) * i)
            }
        }
    }

    // Sum of 1..maxLines
    private fun countParts(maxLines: Int): Int {
        var result = 0
        var i = 1
        while (i <= maxLines) {
            result += i
            i++
        }
        return result
    }
}
