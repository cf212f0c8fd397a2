package com.zenvozo.elitemapsdk

import android.graphics.drawable.Drawable
import android.view.View
import com.zenvozo.carrymap.sdk.view.control.LocationButton
import com.zenvozo.carrymap.sdk.view.map.MapView

/**
 * The location button over the map (bottom right): its image per pan mode gives its size; the
 * custom prepare block runs on the button once it exists.
 */
class LocationControl : ConstrainedControl(XConstraint.XPosition.right, YConstraint.YPosition.bottom) {

    /** Images for not following, turning with the heading (centered) and following; texts shown to the user. */
    class UIData(
        val drawables: Drawables,
        val tracking: String?,
        val unknownState: String?,
        val outsideBounds: String?,
    ) {
        class Drawables(val normal: Drawable, val centered: Drawable, val tracking: Drawable)
    }

    private var uiData: UIData? = null
    private var customPrepare: ((LocationButton) -> Unit)? = null

    val button: LocationButton?
        get() = view as? LocationButton

    fun setUiData(uiData: UIData) {
        this.uiData = uiData
        size = UISize(uiData.drawables.normal.minimumWidth, uiData.drawables.normal.minimumHeight)
        button?.let { applyData(it, uiData) }
    }

    /** Runs [block] on the button now if it exists, otherwise when it is made. */
    fun setCustomPrepare(block: (LocationButton) -> Unit) {
        customPrepare = block
        button?.let(block)
    }

    override fun prepare(parent: MapView): View {
        val button = LocationButton(parent.context)
        button.locationManager = parent.locationManager
        uiData?.let { applyData(button, it) }
        customPrepare?.invoke(button)
        return button
    }

    private fun applyData(button: LocationButton, data: UIData) {
        button.setDrawables(data.drawables.normal, data.drawables.centered, data.drawables.tracking)
        button.setTexts(data.tracking, data.unknownState, data.outsideBounds)
    }
}
