/*
 * Enumerates the extra actions offered in the map line menu, each tied to the icon it shows.
 */
package com.zenvozo.carrymap.base.ui.screen.main.map.line_menu

import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_map.LineMenuItem

enum class ActionItem(
    override val menuImage: MapIconName,
) : LineMenuItem {
    ADD_BOOKMARK(MapIconName.img_map_dots_menu_bookmark),
    EXPORT_PDF(MapIconName.img_map_dots_menu_print),
    PROJECT_SHARE(MapIconName.img_action_share);
}
