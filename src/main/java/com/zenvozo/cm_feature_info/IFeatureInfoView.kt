/*
 * The feature info screen's view side on top of FeatureInfo.ILayout: attachment images,
 * coordinates, reload, a bottom view, and the shown field groups.
 */
package com.zenvozo.cm_feature_info

import android.view.View

import com.zenvozo.carrymap.images.model.ImageItem

interface IFeatureInfoView : FeatureInfo.ILayout {

    var featureInfoViewAttachmentsData: List<ImageItem>

    fun featureInfoViewSetCoordinates(coordinates: String?)

    fun featureInfoViewHideCoordinatesView()

    fun featureInfoViewReload()

    fun featureInfoViewSetupBottom(view: View)

    /**
     * Null when no content is shown. Otherwise the list can be searched by field name with
     * List<FeatureInfoGroup>.find.
     */
    val featureInfoViewContent: List<FeatureInfoGroup>?

}
