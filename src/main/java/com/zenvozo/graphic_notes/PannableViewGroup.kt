/*
 * posX and posY hold the text's top-left corner. A drag adds the finger's movement since its down
 * to the corner saved at that down in startX and startY. Interception takes events from the child
 * text once a second finger lands or one finger moves past the touch slop, so short taps still
 * reach the edit text. Turning changes the first child's rotation by the change in angle between
 * the first two pointers.
 */
package com.zenvozo.graphic_notes

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * The area over the map in which the text of a graphic note is placed: one finger drags the text
 * (the draw block gets its new top-left corner), two fingers turn it.
 */
class PannableViewGroup @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var drawBlock: ((Float, Float) -> Unit)? = null
    private var posX = 0f
    private var posY = 0f
    private var downX = 0f
    private var downY = 0f
    private var startX = 0f
    private var startY = 0f
    private var lastAngle: Float? = null
    /**
     * The distance a finger must move before a touch counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /** The text's top-left corner that drags start from. */
    fun setXY(x: Float, y: Float) {
        posX = x
        posY = y
    }

    fun setDrawBlock(block: ((Float, Float) -> Unit)?) {
        drawBlock = block
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // The down is recorded here as well, since onTouchEvent may not see it when the child
            // takes the touch.
            MotionEvent.ACTION_DOWN -> startDrag(ev)
            MotionEvent.ACTION_POINTER_DOWN -> {
                lastAngle = angle(ev)
                return true
            }
            // Compares the first pointer with the down point. Example: with a slop of 8 px, a move
            // of 10 px starts the drag.
            MotionEvent.ACTION_MOVE ->
                return Math.abs(ev.x - downX) > touchSlop || Math.abs(ev.y - downY) > touchSlop
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startDrag(event)
            MotionEvent.ACTION_POINTER_DOWN -> lastAngle = angle(event)
            MotionEvent.ACTION_POINTER_UP -> {
                lastAngle = null
                // the finger left on the screen goes on dragging from where the text is
                val index = if (event.actionIndex == 0) 1 else 0
                downX = event.getX(index)
                downY = event.getY(index)
                // Restarting from the current corner keeps the text from jumping when the drag
                // goes on.
                startX = posX
                startY = posY
            }
            MotionEvent.ACTION_MOVE -> {
                val previous = lastAngle
                if (event.pointerCount > 1 && previous != null) {
                    val current = angle(event)
                    // Example: if the line between the fingers goes from 30 to 45 degrees, the
                    // text turns by a further 15 degrees.
                    getChildAt(0)?.let { it.rotation += current - previous }
                    lastAngle = current
                } else if (event.pointerCount == 1) {
                    posX = startX + event.x - downX
                    posY = startY + event.y - downY
                    drawBlock?.invoke(posX, posY)
                }
            }
        }
        // Every event is taken, so the map underneath gets none while this view handles the touch.
        return true
    }

    private fun startDrag(event: MotionEvent) {
        downX = event.x
        downY = event.y
        startX = posX
        startY = posY
        lastAngle = null
    }

    private fun angle(event: MotionEvent): Float = Math.toDegrees(
        Math.atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())
    ).toFloat()
}
