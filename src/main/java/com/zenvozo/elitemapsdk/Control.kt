package com.zenvozo.elitemapsdk

import android.view.View
import com.zenvozo.carrymap.sdk.view.map.MapView

/**
 * A control shown over the map view: it makes its view for the map view in prepare.
 */
abstract class Control {

    open var isHidden: Boolean = false

    /** Free data of the set that owns the control, e.g. an id. */
    val customInfo: MutableMap<String, Any> = HashMap()

    abstract fun prepare(parent: MapView): View

    /** Lets go of the map view (listeners). */
    open fun dispose() {
    }
}
