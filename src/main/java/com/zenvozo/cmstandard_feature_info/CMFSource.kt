/*
 * Wraps a ContentFeatureModel as a feature-info source, exposing the model's detect row and
 * building the menu items the info view offers for that feature.
 */
package com.zenvozo.cmstandard_feature_info

import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.ICMFSource
import com.zenvozo.cm_feature_info.MenuItem

class CMFSource(model: ContentFeatureModel) : CarryMapSource(model), ICMFSource {
    override val cmfSourceDetectRow: DetectRow?
        get() = model.detectRow

    /**
     * Items keep a fixed order; for example, a null activity with isUnknownSR and isFromSearch
     * both true yields only ZoomTo.
     */
    override fun featureInfoSourceGetMenuItems(accessory: FeatureInfo.IAccessory): List<MenuItem> {
        val arr = ArrayList<MenuItem>();

        val activity = accessory.featureInfoAccessoryActivity
        if (activity == null || activity.featureInfoZoomAllowed)
            arr.add(MenuItem.ZoomTo)

        if (!model.isUnknownSR) {
            arr.add(MenuItem.GeoNavigate)
            arr.add(MenuItem.CreateHere)
        }

        if (!model.isFromSearch)
            arr.add(MenuItem.ShowAll)
        return arr
    }
}
