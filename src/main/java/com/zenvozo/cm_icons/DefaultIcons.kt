package com.zenvozo.cm_icons

import android.graphics.Color
import android.graphics.drawable.Drawable

/**
 * Returns ready-made Drawables for fixed icons, each a set combination of icon name, style, size
 * and optional angle passed to createImage with the default colors. location_navigation instead
 * builds a layered map button.
 */
object DefaultIcons {

    @JvmStatic
    fun add_center_feature(): Drawable {
        // Gray foreground at about half alpha (127 of 255), with 0 as the background.
        val style = IconStyle.CUSTOM(Color.argb(127, 170, 170, 170), 0)
        return createImage(MapIconName.img_map_button_back, style, IconSize.MAP_BUTTON)
    }

    @JvmStatic
    fun marked_arrow(left: Boolean, size: IconSize) =
        createImage(SimpleIconName.img_arrow, IconStyle.MARKED, size,
            if (left) 0.0 else 180.0)

    @JvmStatic
    fun marked_arrow(left: Boolean) = marked_arrow(left, IconSize.ARROW)

    @JvmStatic
    fun simple_cell_arrow() =
        createImage(SimpleIconName.img_arrow, IconStyle.CONTROL, IconSize.ARROW, 180.0)

    @JvmStatic
    fun location_navigation() = Colors.default.let {
        // The marked foreground color is also passed as the halo color, so a halo layer is added
        // under the icon.
        createMapButton(MapIconName.img_map_location.rawId, it.foreground.marked,
            it.background.marked, it.foreground.marked)
    }

    @JvmStatic
    fun switcher(): Drawable = createImage(SpecificIconName.img_search_switch,
        IconStyle.CONTROL, IconSize.SYSTEM_BAR)

    @JvmStatic
    fun bubble_close() =
        createImage(SpecificIconName.img_map_location_info_close, IconStyle.NATIVE,
            IconSize.BUBBLE_CLOSE).apply { alpha = 230 }

    @JvmStatic
    fun cancel_download(): Drawable = createImage(SpecificIconName.img_catalog_action_download_cancel,
        IconStyle.ATTENTION, IconSize.CANCEL_DOWNLOAD)

    @JvmStatic
    fun edit_project_name(): Drawable = createImage(SpecificIconName.img_menu_edit_project_name,
        IconStyle.CONTROL, IconSize.EDIT_PROJECT_NAME)
}
