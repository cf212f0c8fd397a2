/*
 * Builds the map's dots-menu action list from the current map state, always in the same order:
 * bookmark, PDF export, then project share.
 */
package com.zenvozo.carrymap.base.ui.screen.main.map.line_menu

import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_map.CMMap
import com.zenvozo.cm_map.LineMenuItem
import com.zenvozo.cm_menu.IMenuParent
import com.zenvozo.elitemapsdk.ControlSet

class Dots: CMMap.IDots {
    override fun getActions(mapView: MapView?): List<LineMenuItem> {
        val state = ControlSet.State.create(mapView)
        val r = mutableListOf<LineMenuItem>()
        // Bookmarking needs a known coordinate system. Missing drawing data or a missing
        // coordinate system also hides it, because null is not equal to false.
        if (state.drawingData?.coordinateSystem?.isUnknown == false)
            r.add(ActionItem.ADD_BOOKMARK)
        r.add(ActionItem.EXPORT_PDF)

        (mapView?.context as? IMenuParent)?.menuParentProjectRepo?.let {
            if (it.getProjectRepoFileExists())
                r.add(ActionItem.PROJECT_SHARE)
        }
        return r
    }
}
