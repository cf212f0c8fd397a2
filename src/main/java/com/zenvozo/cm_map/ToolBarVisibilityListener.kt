/*
 * Animation listener that toggles a fragment's toolbar. A showing animation makes it visible when
 * it starts. A hiding one sets it GONE only when it ends, so the slide-out stays visible.
 */
package com.zenvozo.cm_map

import android.view.View
import android.view.animation.Animation

internal class ToolBarVisibilityListener (
    private val visible: Boolean,
    private val fragment: BasicMapFragment
): Animation.AnimationListener {

    override fun onAnimationEnd(animation: Animation?) {
        if (!visible)
            fragment.toolbar?.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationStart(animation: Animation?) {
        if (visible)
            fragment.toolbar?.visibility = View.VISIBLE
    }
}
