package com.zenvozo.cmstandard_feature_info

import com.zenvozo.cm_feature_info.IFeatureInfoViewHandler

/**
 * Adds the load, save and cancel events of this screen to the base handler.
 */
interface ICMFeatureInfoViewHandler: IFeatureInfoViewHandler {
    /**
     * This method is invoke when view loaded
     */
    fun cmFeatureInfoViewDidLoad()

    /**
     * This method is invoke when the save is tapped
     */
    fun cmFeatureInfoViewSaveDidTap()

    /**
     * This method is invoke when the cancel is tapped
     */
    fun cmFeatureInfoViewCancelDidTap()
}
