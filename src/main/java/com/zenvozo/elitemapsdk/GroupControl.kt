package com.zenvozo.elitemapsdk

import android.view.View
import android.widget.RelativeLayout
import com.zenvozo.carrymap.sdk.view.map.MapView

/**
 * Controls placed as one: each child is laid out by its own constraints inside the group's
 * view, which is as large as the group's size.
 */
class GroupControl(xPos: XConstraint.XPosition, yPos: YConstraint.YPosition) : ConstrainedControl(xPos, yPos) {

    val children: MutableMap<String, ConstrainedControl> = LinkedHashMap()

    override fun prepare(parent: MapView): View {
        val layout = RelativeLayout(parent.context)
        for (child in children.values) {
            child.setupConstraints(child.prepare(parent), layout)
        }
        return layout
    }

    override fun dispose() {
        children.values.forEach { it.dispose() }
    }
}
