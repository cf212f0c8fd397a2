/*
 * Builds a rotating compass dial from a square bitmap of the ring view, twelve text labels and an
 * arrow view. The ring bitmap is rendered on every draw and shown in a smoothly rotating child,
 * while the labels and arrow are placed around it by hand. draw() pushes bearing and diff into the
 * child's two rotation engines, which call back through onSmoothRotate and onSmoothRotateArrow
 * with animated angles that move the labels and the arrow. Positions depend on width, height and
 * the ring radius, so they are recomputed on each callback. Angles are in degrees with 0 at the
 * top, so 90 is subtracted before trigonometry because screen y grows downward.
 */
package com.zenvozo.cm_target.compass_view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import com.zenvozo.carrymap.sdk.util.SDKUtils
import com.zenvozo.cm_icons.R
import java.lang.ref.WeakReference
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class CompassView : FrameLayout, SmoothRotatableView.IRotateListener {
    private var _parentRingView: SmoothRotatableView? = null
    private var _ringView: CompassRingView? = null
    private var _currentArrowView: ArrowView? = null
    /**
     * Arrow views keyed by their height, which is ringRadius minus _paddingArrowFromRing; a new
     * one is made when that height changes.
     */
    private val _arrowCache = HashMap<Int, ArrowView>()
    private var _directionsMarkerLength = 0f
    /**
     * Maps 0, 90, 180 and 270 to cardinal names. The same lookup gives each label both its text
     * and its tag in init and drawBearing, so the two must stay in step.
     */
    private val _directionsMap = HashMap<Int, String>()
    private var _paddingArrowFromRing = 0

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    var bearing = 0f //угол отклонения отсчета на дисплее
        set(value) {
            // Stores the negated value passed through SDKUtils.getDegreeDiff against 0, so a
            // heading turns the dial the opposite way.
            field = getDiff(-value)
        }
    var diff: Float? = null
        set(value) {
            val oldValue = field
            field = value
            // Only a switch between null and non-null shows or hides the arrow and asks for a
            // redraw. A change from one number to another waits for the next draw().
            if ((value == null && oldValue != null) || (value != null && oldValue == null)) {
                _currentArrowView?.setHidden(value == null)
                _parentRingView?.engine?.callInvalidate()
            }
        }
    private var realRingRotationAngle = 0f

    private fun init(context: Context) {
        val res = context.resources ?: return

        _directionsMarkerLength = res.getDimensionPixelSize(R.dimen.compass_view_directions_marker_length).toFloat()

        _directionsMap.put(0, res.getString(com.zenvozo.cm_strings.R.string.cardinal_north))
        _directionsMap.put(90, res.getString(com.zenvozo.cm_strings.R.string.cardinal_east))
        _directionsMap.put(180, res.getString(com.zenvozo.cm_strings.R.string.cardinal_south))
        _directionsMap.put(270, res.getString(com.zenvozo.cm_strings.R.string.cardinal_west))

        _paddingArrowFromRing = res.getDimensionPixelSize(R.dimen.compass_view_padding_arrow_from_ring)

        val colorNorth = ResourcesCompat.getColor(res, R.color.color_compass_north, null)
        val colorText = ResourcesCompat.getColor(res, R.color.color_compass_text, null)
        val textSize = res.getDimension(R.dimen.compass_view_text_size)
        val textDirSize = res.getDimension(R.dimen.compass_view_directions_text_size)

        _ringView = CompassRingView(context)

        _parentRingView = SmoothRotatableView(context).also {
            it.listener = WeakReference(this)
            it.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            addView(it)
        }

        //draw directions
        val dirSize = SDKUtils.dipToPixel(30F).toInt()
        val dirDistDef = 30
        // The range 0..330 step 30 gives twelve labels. For example, 90 finds the east string and
        // uses textDirSize, while 120 has no entry and shows "120" at textSize.
        for (angle0 in 0..dirDistDef * 11 step dirDistDef) {
            var tag: String? = null

            var tSize = textSize
            tag = _directionsMap[angle0]
            if (tag == null) {
                tag = angle0.toString()
            } else tSize = textDirSize

            addView(StrokeTextView(this.context).also {
                it.textSize = tSize
                it.tag = tag
                it.text = tag
                if (angle0 == 0)
                    it.setTextColor(colorNorth)
                else it.setTextColor(colorText)
            }, LayoutParams(dirSize, dirSize))
        }
    }

    fun getRingRadius(): Int? = _ringView?.getRadius()

    private fun getDiff(newDir: Float): Float = SDKUtils.getDegreeDiff(newDir.toDouble(), 0.0).toFloat()

    fun draw() {
        val parentView = _parentRingView ?: return
        val ringView = _ringView ?: return

        val engine = parentView.engine
        // Hands the target angles to the engines, which report animated angles through the
        // listener callbacks; a null diff is sent as 0.
        engine.rotationUpdate(bearing, true)

        val arrowEngine = parentView.arrowEngine
        arrowEngine.rotationUpdate(diff ?: 0F, true)

        //calc top up corner
        val cX = (width/2) - (ringView.width/2)
        // Centers the rotating child; for example, a width of 400 and a ring 300 wide give x = 50.
        val cY = (height/2) - (ringView.height/2)
        parentView.x = cX.toFloat()
        parentView.y = cY.toFloat()
    }

    override fun onSmoothRotate(angle: Float) {
        realRingRotationAngle = angle

        // The arrow turns with the ring, offset by diff when it is set.
        drawArrow(diff?.plus(angle) ?: angle)
        drawBearing(angle)
    }

    override fun onSmoothRotateArrow(angle: Float) {
        val parentView = _parentRingView
        val parentEngine = parentView?.engine
        // Adds the arrow angle to the ring engine's angle1, falling back to bearing when there is
        // no ring view or engine.
        drawArrow(
            if (parentView != null && parentEngine != null) parentEngine.angle1 + angle else bearing + angle
        )
    }

    override fun onDraw(canvas: Canvas) {
        val ringView = _ringView ?: return
        super.onDraw(canvas)
        //compute static
        val minSize = min(width, height)
        // The ring is drawn into a square of the smaller side on every onDraw, so it fits either
        // orientation.
        val imageCompassRing = loadBitmapFromView(ringView, minSize, minSize)
        _parentRingView?.setImageBitmap(imageCompassRing)
        //rotate draw
        draw()
    }

    private fun drawArrow(arrowAngle: Float) {
        val px = width / 2
        val py = height / 2

        val ringRadius = _ringView?.getRadius() ?: 0
        //compute rotated arrow
        val angle = Math.toRadians(arrowAngle - 90.0)

        //retrieve or create arrow view, it depends on ring radius
        var arrowView = _currentArrowView ?: _arrowCache[ringRadius - _paddingArrowFromRing]

        // For example, a radius of 200 and padding of 20 need height 180. An arrow of another
        // height is replaced, the old one is removed from the layout, and the new one is hidden or
        // shown to match diff.
        if (arrowView == null || arrowView.arrowViewHeight != ringRadius - _paddingArrowFromRing ) {
            arrowView = ArrowView(context).setArrowViewHeight(ringRadius - _paddingArrowFromRing)
            arrowView.setHidden(diff == null)

            _arrowCache[ringRadius - _paddingArrowFromRing] = arrowView

            removeView(_currentArrowView)
            addView(arrowView, LayoutParams(arrowView.arrowViewWidth, arrowView.arrowViewHeight))

            _currentArrowView = arrowView
        }

        // Placing the view's center half its height from the middle puts one end at the center and
        // the other at ringRadius minus padding. At angle 0 and height 180, the center sits 90 px
        // above the middle.
        val arrowRadius = arrowView.arrowViewHeight / 2

        val arrowXPos = px + (arrowRadius * cos(angle)).toInt()
        val arrowYPos = py + (arrowRadius * sin(angle)).toInt()

        arrowView.x = arrowXPos - arrowView.arrowViewWidth/2F
        arrowView.y = arrowYPos - arrowView.arrowViewHeight/2F

        arrowView.rotation = arrowAngle
    }

    private fun drawBearing(bearing: Float) {
        val px = width / 2
        val py = height / 2

        val extraMarginRing = 5
        val ringRadius = (_ringView?.getRadius() ?: 0) + (_ringView?.getMarkerLength()?.toFloat() ?: 0F)
        // Labels sit beyond the ring and both markers, plus half the width of the "300" label and
        // 5 px. For example, radius 200, ring marker 10, directions marker 12 and a 40 px label
        // give 247.
        val radiusDir = ringRadius + _directionsMarkerLength + (findViewWithTag<View>("300")?.width?.toFloat() ?: 0F)/2 + extraMarginRing

        for (angle0 in 0..11) {
            val angleDeg = angle0*30
            val angle = Math.toRadians((angleDeg + bearing - 90F).toDouble())
            val angleCos = cos(angle)
            val angleSin = sin(angle)

            var tag = _directionsMap[angleDeg]
            // Rebuilds the tag exactly as init did, so findViewWithTag finds the same view.
            if (tag == null) tag = angleDeg.toString()

            (findViewWithTag<StrokeTextView?>(tag))?.let {
                val arrowXPos = (px + (radiusDir * angleCos).toFloat()) - it.width/2
                val arrowYPos = (py + (radiusDir * angleSin).toFloat()) - it.height/2

                it.x = arrowXPos
                it.y = arrowYPos
            }
        }
    }

    companion object {
        fun loadBitmapFromView(view: View, width: Int, height: Int): Bitmap {
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            // Laying out the view at the target size first gives it the bounds its draw uses; each
            // call allocates a new bitmap.
            view.layout(0, 0, width, height)
            view.draw(c)
            return b
        }
    }
}
