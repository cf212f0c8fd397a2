/*
 * The routing contract for feature creation, built on top of feature-info routing. One call shows
 * the editable layers list for a store row; the other shows a coordinates input and returns it as
 * an ISearchView.
 */
package com.zenvozo.cmstandard_creation_info

import android.view.View
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_editable_layers_list.EditableLayersList
import com.zenvozo.cm_feature_info.IFeatureInfoRouter
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_search.ISearchView
import com.zenvozo.cmstandard_feature_info.FeatureCreationCoordinatesInput

interface IFeatureCreationRouter: IFeatureInfoRouter {

    /**
     * animated chooses between a slide-in transaction and a plain add.
     */
    fun featureCreationRouterPresentLayersList(activity: BasicActivity<*>,storeRow: StoreRow, initData: FeatureCreation.InitData,
                                                       output: EditableLayersList.IOutput, animated: Boolean)

    fun featureCreationRouterPresentCoordinatesInput(activity: BasicActivity<*>, frameLayout: View?, output: FeatureCreationCoordinatesInput.IOutput): ISearchView

}
