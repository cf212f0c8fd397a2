/*
 * Adds the container that hosts the coordinate-input view, which may be null.
 */
package com.zenvozo.cmstandard_feature_info

import android.view.View
import com.zenvozo.cm_feature_info.IFeatureInfoView

interface ICMFeatureInfoView: IFeatureInfoView {

    val cmFeatureInfoViewCoordsInputFrameLayout: View?
}
