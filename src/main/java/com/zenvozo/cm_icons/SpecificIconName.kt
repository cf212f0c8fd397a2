/*
 * Holds raw resource ids for icons that declare no Drawable helpers of their own; every constant
 * reports shouldBeAdjustForMapButton as false.
 */
package com.zenvozo.cm_icons

enum class SpecificIconName(override val rawId: Int) : IconName {
    img_catalog_action_download_cancel(R.raw.img_catalog_action_download_cancel),
    img_menu_edit_project_name(R.raw.img_menu_edit_project_name),
    img_search_switch(R.raw.img_search_switch),
    img_map_location_info_close(R.raw.img_map_location_info_close)

    ;

    override val shouldBeAdjustForMapButton: Boolean get() = false
}
