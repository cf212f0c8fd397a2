/*
 * An image view driven by two SmoothRotatableEngine instances: one rotates the view itself, and
 * the other only reports an angle for an arrow. Each constructor gives both engines a block that
 * calls invalidate(). In onDraw each engine receives a callback for its current angle and a lambda
 * that runs the base draw. The main engine's angle becomes the view's rotation, and both angles go
 * to the listener.
 */
package com.zenvozo.cm_target.compass_view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.zenvozo.ade.ui.view.image.ImageView
import java.lang.ref.WeakReference

class SmoothRotatableView : ImageView {

    interface IRotateListener {
        fun onSmoothRotate(degAngle: Float)
        fun onSmoothRotateArrow(degAngle: Float)
    }

    val engine = SmoothRotatableEngine()
    val arrowEngine = SmoothRotatableEngine()
    /**
     * Held weakly, so the view does not keep the listener alive; once it is collected, angles are
     * just dropped.
     */
    var listener: WeakReference<IRotateListener?>? = null

    constructor(context: Context) : super(context) {
        engine.invalidateBlock = { invalidate() }
        arrowEngine.invalidateBlock = { invalidate() }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        engine.invalidateBlock = { invalidate() }
        arrowEngine.invalidateBlock = { invalidate() }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        engine.invalidateBlock = { invalidate() }
        arrowEngine.invalidateBlock = { invalidate() }
    }


    override fun onDraw(canvas: Canvas) {
        engine.onDraw(
            block = {
                rotation = it
                listener?.get()?.onSmoothRotate(it)
            },
            //necessary view-specific method
            superDraw = {
                super.onDraw(canvas)
            })
        arrowEngine.onDraw(
            block = {
                listener?.get()?.onSmoothRotateArrow(it)
            },
            //necessary view-specific method
            superDraw = {
                super.onDraw(canvas)
            })
    }

}
