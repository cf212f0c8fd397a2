/*
 * A View that draws distance rings around a pinned point or, without one, the map centre, when
 * placed as a direct child of a MapView. While attached to a window it listens to map
 * transformations. It moves an optional compass view over the pinned point and invalidates when
 * the pin is set or the filtering data differs. onDraw wraps the canvas in a renderer that draws
 * each line and label twice, first with a wide border paint and then with a narrower middle paint.
 * It passes that renderer, with the providers, to the shared draw routine.
 */
package com.zenvozo.cm_target.circular_ruler

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.util.SDKUtils
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleTransformationListener
import com.zenvozo.cm_icons.R
import com.zenvozo.cm_target.compass_view.CompassView

class CircularRuler : View {

    /**
     * Filtering data captured by the last onDraw; the extent listener compares it with the current
     * map state to decide whether an unpinned ruler redraws.
     */
    private var _drawedFilterData: FilterData? = null
    private var _pointToPin: GeoPoint? = null
    /**
     * Set only by pinToPoint; when null, onDraw builds throwaway providers around the map position
     * on every draw.
     */
    private var _distanceProvider: CircularDistanceProvider? = null
    private var _ellipseProvider: CircularEllipseProvider? = null
    private var compassView: CompassView? = null
    /**
     * Half the ruler stroke width, drawn over borderPaint: a 4 px ruler size leaves a 1 px border
     * strip on each side of the 2 px middle line.
     */
    private val middlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth =
            context.resources.getDimensionPixelSize(R.dimen.circular_ruler_size).toFloat() / 2
        color = context.resources.getColor(R.color.color_circular_ruler, null)
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth =
            context.resources.getDimensionPixelSize(R.dimen.circular_ruler_size).toFloat()
        color = context.resources.getColor(R.color.color_circular_ruler_border, null)
    }

    private val textMiddlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.resources.getColor(R.color.color_circular_ruler, null)
        textSize =
            context.resources.getDimensionPixelSize(R.dimen.circular_ruler_text_size)
                .toFloat()
        textAlign = Paint.Align.CENTER
    }
    /**
     * Stroked copy of the label drawn first, so the filled textMiddlePaint text gets an outline in
     * the border colour.
     */
    private val textBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = context.resources.getColor(R.color.color_circular_ruler_border, null)
        strokeWidth =
            context.resources.getDimensionPixelSize(R.dimen.circular_ruler_size).toFloat()
        textSize =
            context.resources.getDimensionPixelSize(R.dimen.circular_ruler_text_size)
                .toFloat()
        textAlign = Paint.Align.CENTER
    }

    var isMetric = true
    /**
     * True when there is no MapView parent, no map state or spatial reference, or reading them
     * throws.
     */
    public fun isUnknown(): Boolean {
        return try {
            mapView?.mapState?.spatialReference?.isUnknown ?: true
        } catch (_: Exception) {
            true
        }
    }

    fun getCompassView(): CompassView? {
        return compassView
    }

    fun setCompassView(value: CompassView?) {
        compassView = value
    }

    /**
     * Re-place the compass, since adjustCompass only follows the pin while this view is VISIBLE.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        adjustCompass(_pointToPin)
    }


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Only the direct parent counts; outside a MapView no listener is registered and onDraw
     * returns without drawing.
     */
    private val mapView: MapView?
        get() = parent as? MapView

    /**
     * A null point clears the pin and both providers, so the rings fall back to the map centre.
     */
    fun pinToPoint(point: GeoPoint?) {
        _pointToPin = point
        _distanceProvider = point?.let { CircularDistanceProvider(it) }
        _ellipseProvider = point?.let { CircularEllipseProvider(it) }
        adjustCompass(point)
        invalidate()
    }

    /**
     * Centres the compass on the pin, shifted down by the y of the map view's first child: a pin
     * at y 300 with compass height 40 and header 56 gives y 336 and tag 280. Without a pin or
     * visibility, the compass goes to x 0 just below the header.
     */
    private fun adjustCompass(pointToPin: GeoPoint?) {
        val compass = compassView ?: return
        val location = pointToPin?.let { mapView?.mapState?.mapToDevice(it) }
        val mapView = mapView
        val rect = mapView?.getChildAt(0)
        val headerHeight = if (mapView != null && rect != null) rect.y else 0f

        if (location != null && visibility == VISIBLE) {
            compass.x = location.x - compass.measuredWidth / 2
            compass.y = headerHeight + location.y - compass.measuredHeight / 2
            compass.tag = location.y - compass.measuredHeight / 2
        } else {
            compass.x = 0f
            compass.y = headerHeight
            compass.tag = 0f
        }
    }


    private val listener = object : SimpleTransformationListener() {
        override fun onExtentChanged(mapView: MapView, mapState: MapState?) {
            super.onExtentChanged(mapView, mapState)
            adjustCompass(_pointToPin)
            // A pinned ruler redraws on every extent change; an unpinned one redraws only when
            // scale, rotation or size changed or the centre moved 1 km or more.
            if (_pointToPin != null ||
                mapState?.getFilteringData() != _drawedFilterData
            )
                invalidate()
        }

        override fun onRealScaleChanged(mapView: MapView, scale: Double) {
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mapView?.addTransformationListener(listener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mapView?.removeTransformationListener(listener)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mapState = mapView?.mapState ?: return
        val gc = mapState.position
        val distanceProvider = _distanceProvider ?: CircularDistanceProvider(gc)
        val ellipseProvider = _ellipseProvider ?: CircularEllipseProvider(gc)
        // Recorded before drawing so the next extent change compares against what this pass shows.
        _drawedFilterData = mapState.getFilteringData()
        val renderer = object : ICircularRulerRenderer {
            override fun drawLine(start: PointF, stop: PointF) {
                canvas.drawLine(start.x, start.y, stop.x, stop.y, borderPaint)
                canvas.drawLine(start.x, start.y, stop.x, stop.y, middlePaint)
            }

            override fun drawText(text: String, point: PointF) {
                canvas.drawText(text, point.x, point.y, textBorderPaint)
                canvas.drawText(text, point.x, point.y, textMiddlePaint)
            }

            // Draws a cross with 15 dp arms each way, with both paints widened by 0.7 dp and
            // restored afterwards so later lines keep their normal widths.
            override fun drawCenter(center: PointF) {
                val length = SDKUtils.dipToPixel(15f).toFloat()
                val x = center.x
                val y = center.y
                val old1 = borderPaint.strokeWidth
                val old2 = middlePaint.strokeWidth
                borderPaint.strokeWidth = old1 + SDKUtils.dipToPixel(0.7f)
                middlePaint.strokeWidth = old2 + SDKUtils.dipToPixel(0.7f)
                canvas.drawLine(x - length, y, x + length, y, borderPaint)
                canvas.drawLine(x, y - length, x, y + length, borderPaint)
                canvas.drawLine(x - length, y, x + length, y, middlePaint)
                canvas.drawLine(x, y - length, x, y + length, middlePaint)
                borderPaint.strokeWidth = old1
                middlePaint.strokeWidth = old2
            }
        }
        draw(
            renderer,
            mapState,
            _pointToPin,
            isMetric,
            distanceProvider,
            ellipseProvider
        )
    }

    class FilterData(
        val center: GeoPoint,
        val planarScale: Double,
        val rotation: Double,
        val width: Int,
        val height: Int,
    ) {
        // Centers closer than 1 km are treated as the same
        override fun equals(other: Any?): Boolean {
            // Scale, rotation and size must match exactly; only the centre is compared with a
            // geodesic tolerance.
            if (other !is FilterData) return false
            return planarScale == other.planarScale &&
                rotation == other.rotation &&
                width == other.width &&
                height == other.height &&
                TopologicalOperator.geodesicDistance(
                    center,
                    other.center.toGeometry(),
                    UnitConverter.LinearUnits.METERS
                ) < 1000.0
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }
    }
}
