/*
 * Base class for a map control placed by an X and a Y constraint, each a parent side or middle
 * plus an inset. setupConstraints wraps the control's view in a RelativeLayout, gives the wrapper
 * to both constraints, sizes the view, applies visibility and records a layout weight. Visibility
 * is expressed through the x inset. Hidden or disabled controls are shifted by their own width,
 * which puts left and right controls just outside the parent. envelope turns the constraints into
 * a pixel rectangle in parent coordinates. intersects uses it to detect overlaps, and weight uses
 * it to rank controls by how close they are to a reference point.
 */
package com.zenvozo.elitemapsdk

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.zenvozo.carrymap.sdk.util.SDKUtils
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

abstract class ConstrainedControl(xPos: XConstraint.XPosition, yPos: YConstraint.YPosition) : Control() {

    data class Insets(
            var x: Int,
            var y: Int
    ) {

        companion object {
            /**
             * The shared default margin is 10 dp converted to pixels.
             */
            val shared = Insets(SDKUtils.dipToPixel(10.0F).toInt(), SDKUtils.dipToPixel(10.0F).toInt())
        }
    }

    @Transient
    internal var _view: WeakReference<View?>? = null
    /**
     * Set by setupConstraints from weight with LayoutInput.source; it is used as the layout
     * priority when priority is null.
     */
    internal var _weight: Double = 0.0

    var id: String? = null
        internal set

    var priority: Int? = null

    var enabled: Boolean = true
        /**
         * Only a real change reapplies visibility. The control shows only when it is enabled and
         * not hidden.
         */
        internal set(enabled) {
            if (field != enabled) {
                field = enabled
                apply(field && !this.isHidden)
            }
        }

    var size: UISize = UISize.zero

    /**
     * Middle positions start with no inset; the others start with the shared margin.
     */
    var xConstraint: XConstraint = XConstraint(xPos, if (xPos == XConstraint.XPosition.middle) 0 else Insets.shared.x)
    var yConstraint: YConstraint = YConstraint(yPos, if (yPos == YConstraint.YPosition.middle) 0 else Insets.shared.y)

    val view: View?
        get() = _view?.get()

    override var isHidden: Boolean
        get() = super.isHidden
        set(hidden) {
            super.isHidden = hidden
            // Recomputes the x inset, then calls commit on the x constraint, the one that apply
            // changes.
            apply(this.enabled && !hidden)

            xConstraint.commit()
        }

    private var _dependency: WeakReference<ConstrainedControl>? = null

    var dependency: ConstrainedControl?
        get() = _dependency?.get()
        set(value) {
            // Held weakly, so a dependency does not keep another control alive.
            _dependency = if (value != null) WeakReference<ConstrainedControl>(value) else null
        }

    internal fun getLayoutPriority(maxWeight: Double): Double {
        // An explicit priority is offset by maxWeight, placing it above the weight scale. For
        // example, priority 2 with maxWeight 900 gives 902.
        return if (this.priority != null) this.priority!! + maxWeight else this._weight
    }

    fun setupConstraints(view: View, parent: ViewGroup) {
        // Setup constraints
        val wrapper = RelativeLayout(parent.context)

        // Constraints go on the wrapper, while the inner view gets the control's fixed size.
        parent.addView(wrapper)
        wrapper.addView(view)

        // Setup layout params
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        wrapper.layoutParams = layoutParams

        xConstraint.setup(wrapper)
        yConstraint.setup(wrapper)

        val size = size
        val params = view.layoutParams

        params.width = size.width
        params.height = size.height

        view.layoutParams = params

        // Kept weakly; view returns null once the view has been collected.
        _view = WeakReference(view)

        this.apply(this.enabled && !this.isHidden)

        // The weight is measured against the parent's measured size at this moment; a parent not
        // yet measured counts as 0 by 0.
        _weight = this.weight(LayoutInput.source, parent)
    }

    open fun apply(visibility: Boolean) {
        // Does nothing until setupConstraints has given the x constraint a layout view.
        xConstraint._layoutView?.get() ?: return

        val contraint = this.xConstraint

        // For example, a hidden left control 120 wide gets x from -120 to 0.
        contraint.inset = if (visibility) contraint.sourceInset else -size.width
    }

    fun intersects(control: ConstrainedControl, input: LayoutInput, parent: View?): Boolean {
        val envelope = this.envelope(input, parent)
        val controlEnvelope = control.envelope(input, parent)

        return envelope.intersects(controlEnvelope)
    }

    open fun envelope(input: LayoutInput, parent: View?): UIEnvelope {

        val size = this.size

        val parentSize = if (parent != null) UISize(parent.measuredWidth, parent.measuredHeight) else UISize.zero

        // The LayoutInput picks which inset variant each constraint reports.
        var x = this.xConstraint.inset(input.xInsetType)
        var y = this.yConstraint.inset(input.yInsetType)

        val min = UIPoint(0, 0)

        // x

        when (this.xConstraint.position) {
            XConstraint.XPosition.middle -> {
                x += ((parentSize.width - size.width) / 2.0).toInt()
                min.x = x
            }
            XConstraint.XPosition.right -> {
                // The right inset counts from the right edge. With parent 1080, inset 30 and width
                // 100, min.x is 950.
                x = parentSize.width - x - size.width
                min.x = x
            }
            XConstraint.XPosition.left -> {

                min.x = x
            }
        }

        // min.y is still 0 here, so max.y is corrected after the y branch.
        val max = UIPoint(min.x + size.width, min.y + size.height)

        // y

        when (this.yConstraint.position) {
            YConstraint.YPosition.middle -> {
                // The control's center ends up |y| pixels from the parent's center: below it for
                // positive y, above it otherwise. With parent height 1000, height 100 and y 50,
                // yDistance is 200 and y becomes 600 - 100 = 500, covering 500 to 600. With y -50
                // it covers 400 to 500.
                val yDistance = size.height + Math.abs(2 * y)

                if (y > 0) {
                    y = ((parentSize.height + yDistance) / 2.0).toInt()
                    y -= size.height

                    min.y = y
                } else {
                    y = ((parentSize.height - yDistance) / 2.0).toInt()

                    min.y = y
                }
            }
            YConstraint.YPosition.top -> {
                min.y = y
            }
            YConstraint.YPosition.bottom -> {
                // With parent height 1000, inset 40 and height 100, the top is at 860.
                y = parentSize.height - y - size.height

                min.y = y
            }
        }

        max.y = min.y + size.height

        return UIEnvelope(min, max)
    }

    fun weight(input: LayoutInput, parent: View?): Double {

        val parentSize = if (parent != null) UISize(parent.measuredWidth, parent.measuredHeight) else UISize.zero

        // The reference point has x at half the shorter parent side and y at the longer side. For
        // a 1080 by 1920 parent that is (540, 1920).
        val circle = UIPoint(min(parentSize.width, parentSize.height) / 2, max(parentSize.width, parentSize.height))

        val envelope = this.envelope(input, parent)

        val p = UIPoint(envelope.min.x + ((envelope.max.x - envelope.min.x) / 2.0).toInt(),
                envelope.min.y + ((envelope.max.y - envelope.min.y) / 2.0).toInt())

        // distance from the envelope center to the reference point, rounded to nearest
        var dist = sqrt((circle.x - p.x).toDouble().pow(2.0) + (circle.y - p.y).toDouble().pow(2.0))
        // Rounds to the nearest integer: 10.4 gives 10 and 10.6 gives 11.
        dist = if (ceil(dist) - dist > 0.5) floor(dist) else ceil(dist)

        // range is the reference point's distance from the origin, so the weight grows as the
        // control's center nears the reference point. For (540, 1920), range is ceil(1994.49) =
        // 1995.
        val range = ceil(sqrt(circle.x.toDouble().pow(2.0) + circle.y.toDouble().pow(2.0)))

        return range - dist

    }
}
