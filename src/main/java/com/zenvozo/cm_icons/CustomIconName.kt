package com.zenvozo.cm_icons

import android.graphics.drawable.Drawable

/**
 * Icon name for any raw resource id, drawn through createImageLayer with caller-chosen colors,
 * sized to size.px, without map-button scaling unless the flag is set.
 */
class CustomIconName(override val rawId: Int) : IconName {

    override var shouldBeAdjustForMapButton = false

    fun toImage(style: IconStyle, size: IconSize, colors: Colors,
        angle: Double? = null): Drawable =
        createImageLayer(this, style, size, colors, angle)
            .toDrawable(size.px)
}
