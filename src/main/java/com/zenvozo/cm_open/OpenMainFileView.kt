/*
 * Opens a map item: it shows a progress dialog while ScanProjectsTask looks for projects linked to
 * the item, then opens the map directly or lets the user choose between the map and those
 * projects. The final choice goes to Listener as openProject or openMapFile. The dialogs
 * controller is held weakly, so once it is gone every dialog step quietly does nothing.
 * isCancelOpening is set by the progress dialog's cancel button and checked before opening, so a
 * scan that was cancelled but still finishes opens nothing.
 */
package com.zenvozo.cm_open

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_dialog.ChooseTypeDialog
import com.zenvozo.cm_dialog.DialogKey
import com.zenvozo.cm_dialog.DialogsController
import com.zenvozo.cm_dialog.IProgressView
import com.zenvozo.cm_types.BasicProjectItem
import com.zenvozo.cm_types.ItemType
import java.lang.ref.WeakReference

class OpenMainFileView(dialogsController: DialogsController?, private val listener: Listener?) {
    /**
     * A weak reference keeps this object from holding the controller alive.
     */
    private val dialogsControllerRef =
        when (dialogsController) {
            null -> null
            else -> WeakReference(dialogsController)
        }
    val dialogsController: DialogsController?
        get() = dialogsControllerRef?.get()
    private val progressKey = DialogKey.CUSTOM("open_main", DialogKey.Behavior.SHOW_ALWAYS)

    internal var isCancelOpening = false

    fun openMap(item: LayerItem) {
        scanProjectsByMap(item)
    }

    private fun scanProjectsByMap(item: LayerItem) {
        // Reset on each scan so that a cancel from an earlier scan doesn't block this one.
        isCancelOpening = false
        val task = ScanProjectsTask(item)
        dialogsController?.showProgress(
            progressKey, ADE.getString(R.string.msg_opening), true,
            object : IProgressView.Callback {
                override fun onNegativeClicked() {
                    task.cancel()
                    isCancelOpening = true
                }
            }
        )

        task.execute(object : ScanProjectsTask.Callback {
            override fun onLoaded(projectItems: List<BasicProjectItem>) {
                dialogsController?.hideProgress(progressKey)
                onScanProjectFinished(item, projectItems)
            }

            // Failure and cancellation only hide the progress dialog, and the listener is not
            // called.
            override fun onFailed() {
                dialogsController?.hideProgress(progressKey)
            }

            override fun onCanceled() {
                dialogsController?.hideProgress(progressKey)
            }
        })
    }

    private fun onScanProjectFinished(item: LayerItem, projectItems: List<BasicProjectItem>) {
        // With no linked projects there is no choice to offer, so the map opens directly.
        if (projectItems.isEmpty()) {
            if (isCancelOpening) return
            listener?.openMapFile(item)
        } else {
            val itemTypes: MutableList<ItemType> = ArrayList()
            // The map itself is the first choice, followed by each project in scan order.
            itemTypes.add(ItemType(item))
            for (project in projectItems) itemTypes.add(ItemType(project))
            if (isCancelOpening) return
            showOpenCMItemDialog(
                Message(R.string.msg_open_cm_message, ""),
                itemTypes
            )
        }
    }

    private fun showOpenCMItemDialog(message: Message, itemTypes: List<ItemType>) {
        // Without an activity no dialog is shown, so nothing is opened.
        val activity = dialogsController?.activity ?: return
        val dialog = ChooseTypeDialog<ItemType>(activity)
        dialog.show(message, itemTypes)
        dialog.setResultListener { _ ->
            // -1: an item was chosen, -2: the dialog was dismissed
            when (dialog.result) {
                -1 -> {
                    val item = (dialog.data as ItemType).item
                    if (item is BasicProjectItem) {
                        CMBasic.logEvent("library_mymaps_project_open")
                    }
                    // Throws if the chosen ItemType carries a null item.
                    onOpenItemChoosed(item!!)
                }
                -2 -> dialogsController?.hideProgress(progressKey)
            }
            true
        }
    }

    /**
     * Projects and map files go to separate listener methods.
     */
    private fun onOpenItemChoosed(item: LayerItem) {
        if (item is BasicProjectItem) {
            listener?.openProject(item)
        } else {
            listener?.openMapFile(item)
        }
    }

    interface Listener {
        fun openProject(item: BasicProjectItem)
        fun openMapFile(item: LayerItem)
    }
}
