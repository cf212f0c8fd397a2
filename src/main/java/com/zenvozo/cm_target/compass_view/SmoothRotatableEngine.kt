package com.zenvozo.cm_target.compass_view

import android.os.SystemClock
import com.zenvozo.carrymap.sdk.util.SDKUtils
import kotlin.math.abs
import kotlin.math.min

/**
 * Turns a view smoothly towards the last angle it was given: each draw moves the drawn angle
 * ([angle1]) part of the way along the shorter arc and asks for another draw until it arrives.
 */
class SmoothRotatableEngine {

    /** Asks the view to draw again. */
    var invalidateBlock: (() -> Unit)? = null

    /** The angle drawn last, in degrees. */
    var angle1: Float = 0f
        private set

    private var target = 0f
    private var lastDrawTime = 0L

    fun rotationUpdate(angle: Float, animated: Boolean) {
        target = angle
        if (!animated) angle1 = angle
        callInvalidate()
    }

    fun callInvalidate() {
        invalidateBlock?.invoke()
    }

    /** Moves the angle one step, gives it to [block], then lets the view draw itself ([superDraw]). */
    fun onDraw(block: (Float) -> Unit, superDraw: () -> Unit) {
        val now = SystemClock.uptimeMillis()
        val elapsed = if (lastDrawTime == 0L) FRAME_MS else min(now - lastDrawTime, DURATION_MS)
        lastDrawTime = now
        val diff = SDKUtils.getDegreeDiff(target.toDouble(), angle1.toDouble()).toFloat()
        val arrived = abs(diff) < PRECISION
        angle1 += if (arrived) diff else diff * min(1f, elapsed.toFloat() / DURATION_MS)
        block(angle1)
        superDraw()
        if (!arrived) callInvalidate() else lastDrawTime = 0L
    }

    private companion object {
        const val DURATION_MS = 250L
        const val FRAME_MS = 16L
        const val PRECISION = 0.5f
    }
}
