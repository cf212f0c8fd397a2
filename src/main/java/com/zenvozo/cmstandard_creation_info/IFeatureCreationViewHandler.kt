/*
 * Callbacks the creation view sends to its handler: load with the state and drawing type, plus
 * cancel, save and layer taps.
 */
package com.zenvozo.cmstandard_creation_info

import com.zenvozo.cm_feature_info.IFeatureInfoViewHandler

interface IFeatureCreationViewHandler: IFeatureInfoViewHandler {

    fun featureCreationViewDidLoad(type: FeatureCreation.UIState, drawType: FeatureCreation.DrawingType)

    fun featureCreationViewCancelDidTap()

    fun featureCreationViewSaveDidTap()

    fun featureCreationViewLayerDidTap()

}
