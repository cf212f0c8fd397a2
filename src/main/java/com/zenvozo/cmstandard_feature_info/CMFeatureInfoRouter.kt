/*
 * Provides the screens the feature info presenter asks for. The first is a delete confirmation
 * that reports the user's choice as true or false through a callback. The second is the
 * coordinates input, whose fragment is added to the activity and whose search view is returned so
 * the presenter can push points into it.
 */
package com.zenvozo.cmstandard_feature_info

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.cm_feature_info.FeatureInfoRouter
import com.zenvozo.cm_search.ISearchView

/**
 * `CMFeatureInfoRouter` class provides to create and setup navigation logic of
 * `CMFeatureInfoRouter` entity.
 *
 * @constructor Public constructor.
 */
class CMFeatureInfoRouter : FeatureInfoRouter(), ICMFeatureInfoRouter {

    override fun cmFeatureInfoRouterPresentDeleteQuestion(
        activity: com.zenvozo.cm_basic.BasicActivity<*>,
        completion: (result: Boolean) -> Unit
    ) {
        // Only the two buttons call completion. A dialog dismissed any other way never reports, so
        // the caller's delete simply does not run.
        MaterialDialog.Builder(activity)
            .title(activity.getString(R.string.feature_info_delete_question))
            .positiveText(R.string.dlg_btn_ok)
            .negativeText(R.string.dlg_btn_cancel)
            .onPositive { _, _ ->
                completion.invoke(true)
            }
            .onNegative { _, _ ->
                completion.invoke(false)
            }
            .show()
    }

    override fun featureCreationRouterPresentCoordinatesInput(
        activity: com.zenvozo.cm_basic.BasicActivity<*>,
        frameLayout: View?,
        output: FeatureCreationCoordinatesInput.IOutput
    ): ISearchView {
        // The view is built first so its fragment can be added to the
        // featureCreationViewCoordinatesInputFrame container, tagged with its class name. commit
        // is asynchronous, so the fragment may not be attached yet when the view is returned.
        val creationView = FeatureCreationCoordinatesInput.Builder()
            .createView(output, frameLayout)
        val frg = creationView.searchViewFragment
        //Adds coordinates input fragment.
        activity.supportFragmentManager.beginTransaction()
            .add(R.id.featureCreationViewCoordinatesInputFrame, frg, frg.javaClass.toString())
            .commit()
        return creationView
    }
}
