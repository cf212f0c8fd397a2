/*
 * Adds control of user interaction and access to the coordinates input frame to the feature-info
 * view.
 */
package com.zenvozo.cmstandard_creation_info

import android.view.View
import com.zenvozo.cm_feature_info.IFeatureInfoView

interface IFeatureCreationView: IFeatureInfoView {

    fun featureCreationViewSetUserInteractionEnabled(enabled: Boolean)

    val featureCreationViewFrameLayout: View?

}
