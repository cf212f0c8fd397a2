/*
 * Draws a compass dial of tick marks around a ring; ticks on multiples of 30° get their own length
 * and stroke width, and the 0° tick gets a north color. onMeasure keeps the view square. onDraw
 * recomputes the center and radius from the current size and caches them in fields that
 * getYCoordinates and the getters read. It then draws each tick at the top of the ring and rotates
 * the canvas by the resource-defined interval before drawing the next. setPaintsProperties
 * restyles the two shared paints for every tick, and all three constructors load the same
 * dimensions and build the same paints.
 */
package com.zenvozo.cm_target.compass_view

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Pair
import android.view.View
import com.zenvozo.cm_icons.R

class CompassRingView : View {

  /**
   * Center and radius from the last onDraw; they stay null until the first draw.
   */
  private var radius: Int? = null
  private var px: Int? = null
  private var py: Int? = null
  private var textMargin: Int? = null
  private var textSize: Float? = null

  private var markerLength: Int? = null
  private var markerWidth: Float? = null

  private var directionsMarkerLength: Float? = null

  private var directionsMarkerWidth: Int? = null

  private var textHeight: Int? = null
  private var textPaint: Paint? = null
  private var markerPaint: Paint? = null

  constructor(context: Context) : super(context) {
    setFocusable(true)

    val resources = getContext().resources

    // Each constructor repeats this same resource setup, so a change here has to be made in the
    // other two as well.
    textSize = resources!!.getDimension(R.dimen.compass_view_text_size)
    textMargin = resources.getDimensionPixelSize(R.dimen.compass_view_text_margin)

    markerWidth = resources.getDimensionPixelSize(R.dimen.compass_view_marker_size).toFloat()
    markerLength = resources.getDimensionPixelSize(R.dimen.compass_view_marker_length)

    directionsMarkerLength =
      resources.getDimensionPixelSize(R.dimen.compass_view_directions_marker_length).toFloat()

    directionsMarkerWidth =
      resources.getDimensionPixelSize(R.dimen.compass_view_directions_marker_size)

    textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    // textSize is not applied to textPaint, so this measures the string at the paint's default
    // text size.
    textHeight = textPaint!!.measureText("yY").toInt()

    markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    markerPaint!!.style = Paint.Style.STROKE
    markerWidth?.let { markerPaint!!.setStrokeWidth(it) }
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    setFocusable(true)

    val resources = getContext().resources

    textSize = resources!!.getDimension(R.dimen.compass_view_text_size)
    textMargin = resources.getDimensionPixelSize(R.dimen.compass_view_text_margin)

    markerWidth = resources.getDimensionPixelSize(R.dimen.compass_view_marker_size).toFloat()
    markerLength = resources.getDimensionPixelSize(R.dimen.compass_view_marker_length)

    directionsMarkerLength =
      resources.getDimensionPixelSize(R.dimen.compass_view_directions_marker_length).toFloat()

    directionsMarkerWidth =
      resources.getDimensionPixelSize(R.dimen.compass_view_directions_marker_size)

    textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    textHeight = textPaint!!.measureText("yY").toInt()

    markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    markerPaint!!.style = Paint.Style.STROKE
    markerWidth?.let { markerPaint!!.setStrokeWidth(it) }
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    setFocusable(true)

    val resources = getContext().resources

    textSize = resources!!.getDimension(R.dimen.compass_view_text_size)
    textMargin = resources.getDimensionPixelSize(R.dimen.compass_view_text_margin)
    markerWidth = resources.getDimensionPixelSize(R.dimen.compass_view_marker_size).toFloat()
    markerLength = resources.getDimensionPixelSize(R.dimen.compass_view_marker_length)

    directionsMarkerLength =
      resources.getDimensionPixelSize(R.dimen.compass_view_directions_marker_length).toFloat()

    directionsMarkerWidth =
      resources.getDimensionPixelSize(R.dimen.compass_view_directions_marker_size)

    textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    textHeight = textPaint!!.measureText("yY").toInt()

    markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    markerPaint!!.style = Paint.Style.STROKE
    markerWidth?.let { markerPaint!!.setStrokeWidth(it) }
  }

  /**
   * Returns null until the view has been drawn once.
   */
  fun getRadius(): Int? {
    return radius
  }

  fun getMarkerLength(): Int? {
    return markerLength
  }

  /**
   * Forces a square on the smaller side: an AT_MOST 600 width and an EXACTLY 400 height give 400 ×
   * 400.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = measure(widthMeasureSpec)
    val height = measure(heightMeasureSpec)
    val d = Math.min(width, height)
    setMeasuredDimension(d, d)
  }

  private fun measure(measureSpec: Int): Int {
    return when (MeasureSpec.getMode(measureSpec)) {
      // With no constraint, the view asks for 200 px on that axis.
      MeasureSpec.UNSPECIFIED -> 200
      else -> MeasureSpec.getSize(measureSpec)
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val width: Int = getWidth()
    val height: Int = getHeight()
    val px = width / 2
    val py = height / 2
    // Leaves room outside the ring: a 400 px view with a 40 px textSize gets radius 400 / 4 − 40 =
    // 60, centered at (200, 200).
    val radius = Math.min(width, height) / 4 - (textSize?.toInt() ?: 0)
    this.px = px
    this.py = py
    this.radius = radius

    val r: Resources = context.resources

    // Returns before the canvas is saved, so this path needs no restore.
    if (markerPaint == null) return

    val saveCount: Int = canvas.save()

    try {

      val paint = textPaint ?: return
      val widthW = paint.measureText("W").toInt()
      val textH = this.textHeight ?: return
      val textMargin = this.textMargin ?: return
      val x = px - (widthW / 2)
      val y = py - radius
      val cy = y - textH - textMargin

      // An interval of zero throws ArithmeticException; an interval of 5 gives 72 ticks.
      val intervalDeg = r.getInteger(R.integer.compass_view_degrees_interval)
      val intervalsCount: Int = 360 / intervalDeg

      for (i in 0 until intervalsCount) {
        // Every tick is drawn straight up from the center. The rotation at the end of the loop
        // carries it to i × interval degrees clockwise.
        val deg = i * intervalDeg
        val coord: Pair<Float, Float> = getYCoordinates(deg)
        // Must run before drawLine, because both paints are shared and keep whatever the previous
        // tick set.
        setPaintsProperties(deg)
        canvas.drawLine(px.toFloat(), coord.first, px.toFloat(), coord.second, markerPaint!!)
        val save: Int = canvas.save()
        canvas.translate(0f, textH.toFloat())
        try {
          canvas.rotate((360 - deg).toFloat(), (x + widthW).toFloat(), (cy - textH / 2).toFloat())
          canvas.rotate(
            (deg - 360).toFloat(),
            (x + widthW).toFloat(),
            (cy - textH / 2).toFloat()
          )
        } finally {
          canvas.restoreToCount(save)
        }
        // Rotations build up across iterations and are undone only by the outer restoreToCount.
        canvas.rotate(intervalDeg.toFloat(), px.toFloat(), py.toFloat())
      }
    } finally {
      canvas.restoreToCount(saveCount)
    }
  }

  private fun setPaintsProperties(deg: Int) {
    // Ticks on multiples of 30° use the direction stroke width; with a 7° interval, only 0° and
    // 210° match.
    if (deg % 30 == 0) {
      markerPaint?.strokeWidth = directionsMarkerWidth?.toFloat() ?: 0f
    } else {
      markerPaint?.strokeWidth = markerWidth ?: 0f
    }
    // Only the 0° tick, the first one drawn at the top, gets the north color.
    if (deg == 0) {
      textPaint?.color = context.getColor(R.color.color_compass_north)
      markerPaint?.color = context.getColor(R.color.color_compass_north)
    } else {
      markerPaint?.color = context.getColor(R.color.color_compass_marker)
      textPaint?.color = context.getColor(R.color.color_compass_text)
    }
  }

  /**
   * Returns the top and bottom y of a tick centered on the ring at the top of the circle; py 200,
   * radius 60 and length 20 give 130 to 150. Fields not yet set by onDraw fall back to 0.
   */
  private fun getYCoordinates(deg: Int): Pair<Float, Float> {
    val dirMarkerLen = directionsMarkerLength ?: 0f
    val markerLenInt = markerLength ?: 0
    val fl: Float
    fl = if (deg % 30 == 0) {
      dirMarkerLen
    } else {
      markerLenInt.toFloat()
    }
    val pyInt = py ?: 0
    val radiusInt: Int = radius ?: 0
    val csy: Float = pyInt - radiusInt - fl / 2
    val y = pyInt - radiusInt + fl / 2
    return Pair<Float, Float>(csy, y)
  }


}
