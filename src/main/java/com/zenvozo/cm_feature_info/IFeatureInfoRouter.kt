/*
 * Presents the pickers and dialogs of the feature info screen, each on a BasicActivity. Menu
 * items, possible field values, symbols, the cancel question, attachment actions and the date-time
 * picker all return the user's choice through a completion callback. Toasts and QR input take no
 * callback.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.carrymap.controls.PossibleTuple
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_symbol_selection.SymbolModel

import java.util.Calendar

interface IFeatureInfoRouter {

    fun featureInfoRoutePresentChooseMenuItem(
            activity: BasicActivity<*>,
            title: String,
            menuItems: List<MenuItem>,
            completion: (MenuItem) -> Unit
    )

    /**
     * The chosen value reaches completion typed only as Any, so the caller must cast it.
     */
    fun featureInfoRouterPresentPossibleValues(
            activity: BasicActivity<*>,
            title: String,
            tuples: List<PossibleTuple>,
            completion: (Any) -> Unit
    )

    fun featureInfoRouterPresentSymbolsGrid(
            activity: BasicActivity<*>,
            symbols: List<SymbolModel>,
            completion: (SymbolModel) -> Unit
    )

    /**
     * isCreating tells the question whether a new feature is being created. Completion gets the
     * user's answer as a Boolean.
     */
    fun featureInfoRouterPresentCancelQuestion(
            activity: BasicActivity<*>,
            isCreating: Boolean,
            completion: (Boolean) -> Unit
    )

    fun featureInfoRouterPresentToast(activity: BasicActivity<*>, message: String)

    fun featureInfoRouterPresentQRInput(activity: BasicActivity<*>, field: Field)

    fun featureInfoRouterPresentAttachmentActions(
            activity: BasicActivity<*>,
            actions: List<UIAttachmentAction>,
            completion: (UIAttachmentAction) -> Unit
    )

    /**
     * currentDate may be null when the field has no date yet. completion may likewise receive
     * null.
     */
    fun featureInfoRouterPresentDateTime(
            activity: BasicActivity<*>,
            currentDate: Calendar?,
            deletable: Boolean,
            completion: (Calendar?) -> Unit
    )

}
