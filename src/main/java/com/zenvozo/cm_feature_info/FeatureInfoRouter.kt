/*
 * Opens the pickers and prompts a feature-info screen needs, and hands each choice back through
 * the caller's completion callback. Each method builds its dialog, attaches a listener that
 * forwards the result to completion, and shows the dialog on the given activity. No state is kept
 * between calls, so each dialog stands on its own. The toast and QR methods take no callback.
 */
package com.zenvozo.cm_feature_info

import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.PossibleTuple
import com.zenvozo.carrymap.dialog.model.ChooseItem
import com.zenvozo.carrymap.dialog.presenter.ChooseItemListener
import com.zenvozo.carrymap.dialog.view.ChooseItemDialog
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_dialog.ChooseMenuItemDialog
import com.zenvozo.cm_dialog.DateTimeDialog
import com.zenvozo.cm_symbol_selection.CMSymbolSelection
import com.zenvozo.cm_symbol_selection.R
import com.zenvozo.cm_symbol_selection.SymbolModel

import java.util.Calendar
import java.util.GregorianCalendar

open class FeatureInfoRouter : IFeatureInfoRouter {

    override fun featureInfoRouterPresentDateTime(
        activity: BasicActivity<*>,
        currentDate: Calendar?,
        deletable: Boolean,
        completion: (Calendar?) -> Unit
    ) {
        // Only a GregorianCalendar is used as the preset date; any other Calendar subtype is
        // treated like null, so the dialog opens without a preset value.
        val dialog = DateTimeDialog()
                .setDate(if (currentDate is GregorianCalendar) currentDate else null)
                .setDateMode(DateTimeDialog.DateMode.DATE_AND_FORCED_TIME)
                .setIsDeletable(deletable)
                .setResultListener(object : DateTimeDialog.IDateDialogListener {
                    override fun onResult(result: DateTimeDialog.DateDialogResult) {
                        completion(result.calendar)
                    }

                    // Completion receives null when the user deletes the value, so callers must
                    // treat null as "field cleared" rather than "no answer".
                    override fun onDeleted() {
                        completion(null)
                    }
                })
        dialog.show(activity.supportFragmentManager, dialog.toString())
    }

    override fun featureInfoRouterPresentPossibleValues(
        activity: BasicActivity<*>,
        title: String,
        tuples: List<PossibleTuple>,
        completion: (Any) -> Unit
    ) {
        val items = mutableListOf<ChooseItem>()
        for (tuple in tuples) {
            // The tuple's value is the item payload, so completion later receives that value,
            // typed as Any, not the display name.
            items.add(ChooseItem(tuple.name, tuple.value))
        }
        val dialog = ChooseItemDialog()
        dialog.showDialog(
            activity, title, "",
            items,
            R.string.dlg_btn_cancel
        )
        // The listener is attached after showDialog returns, and it passes whatever payload the
        // chosen item carries straight through to completion.
        dialog.setListener(object : ChooseItemListener {
            override fun onItemSelected(item: Any) {
                completion(item)
            }
        })
    }

    override fun featureInfoRouterPresentSymbolsGrid(
        activity: BasicActivity<*>,
        symbols: List<SymbolModel>,
        completion: (SymbolModel) -> Unit
    ) {
        CMSymbolSelection.present(activity, symbols, completion)
    }

    override fun featureInfoRouterPresentAttachmentActions(
        activity: BasicActivity<*>,
        actions: List<UIAttachmentAction>,
        completion: (UIAttachmentAction) -> Unit
    ) {
        val items = mutableListOf<ChooseItem>()
        for (action in actions) {
            // Each action's display name is resolved from its string resource ID through ADE while
            // the list is built.
            val name = ADE.getString(action.nameRID)
            items.add(ChooseItem(name, action))
        }
        val dialog = ChooseItemDialog()
        dialog.showDialog(
            activity,
            ADE.getString(R.string.header_choose_action),
            "",
            items,
            R.string.dlg_btn_cancel
        )
        dialog.setListener(object : ChooseItemListener {
            override fun onItemSelected(item: Any) {
                // This cast holds because every item built above carries a UIAttachmentAction as
                // its payload.
                completion(item as UIAttachmentAction)
            }
        })
    }

    override fun featureInfoRouterPresentCancelQuestion(
        activity: BasicActivity<*>,
        isCreating: Boolean,
        completion: (Boolean) -> Unit
    ) {
        // The title depends on isCreating, so the same question covers both abandoning a new
        // feature and abandoning edits. Yes reports true and No reports false.
        MaterialDialog.Builder(activity)
            .title(
                activity.getString(
                    if (isCreating) R.string.action_cancel_feature_creation
                    else R.string.action_cancel_feature_editing
                )
            )
            .positiveText(R.string.yes)
            .negativeText(R.string.no)
            .onPositive { _, _ ->
                completion(true)
            }
            .onNegative { _, _ ->
                completion(false)
            }
            .show()
    }

    override fun featureInfoRoutePresentChooseMenuItem(
        activity: BasicActivity<*>,
        title: String,
        menuItems: List<MenuItem>,
        completion: (MenuItem) -> Unit
    ) {
        val dialog = ChooseMenuItemDialog<MenuItem>()
        // The listener is set before show is called, so a selection always finds it attached.
        dialog.listener = (object : ChooseMenuItemDialog.IChooseMenuItemListener<MenuItem> {
            override fun onMenuItemSelected(menuItem: MenuItem) {
                completion(menuItem)
            }
        })
        dialog.show(activity, title, menuItems)
    }

    override fun featureInfoRouterPresentToast(activity: BasicActivity<*>, message: String) {
        android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show()
    }

    override fun featureInfoRouterPresentQRInput(activity: BasicActivity<*>, field: Field) {
        // The field name is passed to FeatureInfo.presentQR as the sender. This method takes no
        // completion, so it does not hand back any result itself.
        val sender = field.name
        FeatureInfo.presentQR(sender, activity)
    }
}
