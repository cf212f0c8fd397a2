/*
 * Shows the two child screens of feature creation by building each with its builder and adding its
 * fragment to a frame of the creation view through the activity's fragment manager. The editable
 * layers list goes into the fragment frame, with an optional slide animation. The coordinates
 * input goes into the coordinates frame, and its view is returned so the caller can keep using it.
 * All other routing is inherited from FeatureInfoRouter.
 */
package com.zenvozo.cmstandard_creation_info

import android.view.View
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_editable_layers_list.EditableLayersList
import com.zenvozo.cm_feature_info.FeatureInfoRouter
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_search.ISearchView
import com.zenvozo.cmstandard_feature_info.FeatureCreationCoordinatesInput

internal class FeatureCreationRouter: FeatureInfoRouter(), IFeatureCreationRouter {

    override fun featureCreationRouterPresentLayersList(activity: BasicActivity<*>, storeRow: StoreRow, initData: FeatureCreation.InitData,
                                                        output: EditableLayersList.IOutput, animated: Boolean) {

        val builder = EditableLayersList.Builder()
        // The builder's intentUpgrade callback calls initData.save().
        builder.intentUpgrade = { initData.save() }
        builder.geometryType = storeRow.geometryType
        builder.currentLayer = storeRow.getEditableLayer()

        // Only track creation switches the list to the TRACK type; otherwise the builder's default
        // type is kept.
        if(storeRow.isTrackCreating) {
            builder.type = EditableLayersList.TRACK
        }

        val view = builder.createView(output)

        // If the created view has no fragment, nothing is added and the call ends quietly.
        val fragment = view.editableLayersListFragment ?: return

        if (animated) {
            // The fragment is added on top of what the frame holds, not swapped in, and is tagged
            // with its class name.
            activity.supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                            com.zenvozo.ade.R.anim.act_slide_in_left,
                            com.zenvozo.ade.R.anim.act_slide_out_left
                    )
                    .add(R.id.featureCreationViewFragmentFrame, fragment, fragment.javaClass.toString())
                    .commit()
        } else {
            activity.supportFragmentManager
                    .beginTransaction()
                    .add(R.id.featureCreationViewFragmentFrame, fragment, fragment.javaClass.toString())
                    .commit()
        }
    }

    override fun featureCreationRouterPresentCoordinatesInput(activity: BasicActivity<*>, frameLayout: View?, output: FeatureCreationCoordinatesInput.IOutput): ISearchView {
        val builder = FeatureCreationCoordinatesInput.Builder()
        val view = builder.createView(output, frameLayout)

        val fragment = view.searchViewFragment

        // The fragment added here belongs to the same view object that is returned to the caller.
        activity.supportFragmentManager
                .beginTransaction()
                .add(R.id.featureCreationViewCoordinatesInputFrame, fragment, fragment.javaClass.toString())
                .commit()

        return view
    }
}
