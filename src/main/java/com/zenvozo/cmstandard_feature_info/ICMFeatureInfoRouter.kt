/*
 * Extends the feature-info router with two presentations: the coordinate-input search view, which
 * is returned to the caller, and a delete question whose answer arrives through a completion.
 */
package com.zenvozo.cmstandard_feature_info

import android.view.View
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_feature_info.IFeatureInfoRouter
import com.zenvozo.cm_search.ISearchView

interface ICMFeatureInfoRouter: IFeatureInfoRouter {

    fun featureCreationRouterPresentCoordinatesInput(
        activity: BasicActivity<*>,
        frameLayout: View?,
        output: FeatureCreationCoordinatesInput.IOutput,
    ): ISearchView

    /**
     * The completion receives the answer as a Boolean.
     */
    fun cmFeatureInfoRouterPresentDeleteQuestion(
        activity: BasicActivity<*>,
        completion: (Boolean) -> Unit,
    )
}
