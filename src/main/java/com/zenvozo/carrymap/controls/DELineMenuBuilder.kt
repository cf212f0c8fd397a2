/*
 * Collects menu items, callbacks and layout settings in mutable fields. show then builds a
 * DELineMenu from the items and the optional alternative image, copies every callback and setting
 * onto it, shows it pinned to the given view and returns the menu.
 */
package com.zenvozo.carrymap.controls

import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.View
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.ui.screen.Activity
import java.io.Serializable

/**
 * minWidth and minHeight only seed minSize, and items starts empty, so callers fill it before
 * calling show.
 */
class DELineMenuBuilder<TSerializable : Serializable, TActivity : Activity<*>>(minWidth: Int, minHeight: Int) {
    var direction: DELineMenu.Direction = DELineMenu.Direction.RIGHT
    val items = ArrayList<DELineMenu.Item<TSerializable>>()
    /**
     * Both insets default to 7 dip, cut to whole pixels by toInt.
     */
    var sideInset = ADE.dipToPixel(7f).toInt()
    var lineInset = ADE.dipToPixel(7f).toInt()
    var margin = 0
    var fadesScrollBar = true
    val minSize: Point = Point(minWidth, minHeight)
    var completion: ((TSerializable) -> Unit)? = null
    var dismiss: (() -> Unit)? = null

    fun show(
        viewToPin: View,
        activity: TActivity,
        alternativeImage: Drawable?
    ): DELineMenu<TSerializable, TActivity> {
        // Callbacks and data fields are set before d.show so the menu has them when it is first
        // shown.
        val d = DELineMenu<TSerializable, TActivity>(items, alternativeImage)
        d.completion = completion
        d.dismiss = dismiss
        d.data.direction = direction
        d.data.sideInset = sideInset
        d.data.lineInset = lineInset
        d.data.margin = margin
        d.data.fadesScrollBar = fadesScrollBar
        d.data.minSize = minSize
        d.show(viewToPin, activity)
        return d
    }

}
