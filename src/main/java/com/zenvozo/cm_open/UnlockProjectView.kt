/*
 * Drives opening a project from a host activity. openProject shows progress and runs
 * OpenProjectTask. On load it either presents the map flow at once, or first has the controller
 * walk the user through unlocking the locked items and presents the map when that finishes. The
 * unlock position is kept in State, which is written to the saved-instance bundle so onResume can
 * rebuild the unlock dialog after recreation. The activity is held weakly, and lifecycle calls
 * from any other activity are ignored.
 */
package com.zenvozo.cm_open

import android.app.Activity
import android.os.Bundle

import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.controls.core.explorer2.item.LockedItem
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.DeeplinkData
import com.zenvozo.cm_types.BasicProjectItem

import java.io.Serializable
import java.lang.ref.WeakReference

class UnlockProjectView {

    companion object {
        private const val TAG = "UnlockProjectView"
        val KEY_INTENT_UNLOCK_PROJECT_STATE = "$TAG.key_intent_unlock_project_state"
    }

    private var unlockDialog: MaterialDialog? = null
    /**
     * A weak reference, so this object does not keep a finished activity from being collected.
     */
    private var _activity: WeakReference<BasicActivity<*>>? = null
    var activity: BasicActivity<*>?
        get() = _activity?.get()
        set(value) {
            _activity = value?.let { WeakReference(it) }
        }

    private var progressDialog: MaterialDialog? = null

    private var deeplinkData: DeeplinkData<*>? = null

    private var state: State? = null
    private var task: OpenProjectTask? = null

    // Control Lifecycle
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // A host that is not a BasicActivity leaves activity null, so later dialogs and unlock
        // prompts are not shown.
        this.activity = activity as? BasicActivity<*>
        // Null when no unlock was in progress. onResume then does nothing.
        state = savedInstanceState?.get(UnlockProjectView.KEY_INTENT_UNLOCK_PROJECT_STATE) as? State

        // Launch deeplink data, passed on to the map flow in showMap.
        deeplinkData =
            activity.intent?.getSerializableExtra(CMBasic.KEY_INTENT_DEEPLINK_DATA) as? DeeplinkData<*>
    }

    fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        if(activity != this.activity) return
        outState.putSerializable(UnlockProjectView.KEY_INTENT_UNLOCK_PROJECT_STATE, state)
    }

    fun onResume(activity: Activity) {
        // Resumes only an unlock that was saved, and only for the activity this object is
        // tracking.
        val currentState = state ?: return

        if(activity != this.activity) return
        val hostActivity = this.activity ?: return

        // The current item goes first, then the remaining ones. For example, a layerItem A with
        // layers [B, C] gives [A, B, C].
        val layerItems = ArrayList<LayerItem>(currentState.layers)
        layerItems.add(0, currentState.layerItem)
        unlockDialog = CMOpen.controller.onUnlock(
            layerItems,
            hostActivity,
            true,
            unlockDialog,
            object: CMOpen.UnlockDelegate() {
                override fun prepare(rest: List<LayerItem>, lockedItem: LockedItem) {
                    // Updates state before each item is asked for, so a save at any point records
                    // the current item and what is left.
                    state = State(currentState.projectItem, lockedItem as LayerItem, currentState.openResult, rest)
                }

                override fun onItemResult(item: LockedItem, success: Boolean) {
                    val newState = state ?: return
                    if(success) {
                        // A success swaps that entry in the result for its real layers. A failure
                        // leaves the entry in place.
                        newState.openResult.unlockItem(newState.layerItem)
                    }
                }

                override fun onFinish() {
                    state = null
                    // State carries no extras, so a resumed unlock opens the map with empty
                    // extras.
                    showMap((currentState.projectItem), currentState.openResult, emptyMap())
                }
            }
        )
    }

    fun onDestroy(activity: Activity) {
        if(activity != this.activity) return

        // Falls back to whatever activity is now current, which may be null or not a
        // BasicActivity.
        this.activity = CMBasic.lifecycle.currentActivity as? BasicActivity<*>
        state = null
        deeplinkData = null

        unlockDialog?.dismiss()
        unlockDialog = null
    }

    // OpenProject

    @JvmOverloads
    fun openProject(item: BasicProjectItem, extras: Map<String, Serializable> = emptyMap()) {
        // Progress is shown only when an activity is attached.
        activity?.getString(R.string.msg_opening)?.let { showProgress(it) }
        task = OpenProjectTask()
        task!!.execute(item, object: OpenProjectTask.Callback {
            override fun onLoaded(result: OpenProjectTask.OpenResult) {
                hideProgress()

                // If the activity is gone by load time, the result is dropped and no map is
                // presented.
                val hostActivity = activity ?: return

                if(result.isLocked) {
                    // The returned dialog is kept so onDestroy can dismiss it.
                    unlockDialog = CMOpen.controller.onUnlock(result.getLockedFiles(), hostActivity, true, unlockDialog, object: CMOpen.UnlockDelegate() {
                        override fun prepare(rest: List<LayerItem>, lockedItem: LockedItem) {
                            state = State(item, lockedItem as LayerItem, result, rest)
                        }

                        override fun onItemResult(item: LockedItem, success: Boolean) {
                            val tState = state ?: return
                            if(success) {
                                tState.openResult.unlockItem(tState.layerItem as LayerItem)
                            }
                        }

                        // Here item is the project passed to openProject, not the LockedItem of
                        // onItemResult.
                        override fun onFinish() {
                            state = null
                            showMap(item, result, extras)
                        }
                    })
                    // Returns so the map is presented only from onFinish, after unlocking.
                    return
                }
                showMap(item, result, extras)
            }

            override fun onFailed() {
                hideProgress()
                showMessage(Message(R.string.header_sorry, R.string.msg_open_failed))
            }
        })
    }

    internal fun showMap(item: BasicProjectItem, result: OpenProjectTask.OpenResult, extras: Map<String, Serializable> = emptyMap()) {
        // The flow starts in START mode from the project's source and the result's layers,
        // including any swapped in by unlocks.
        val flow = CMOpen.SimpleFlow(
            item.source as Source,
            result.allLayers,
            deeplinkData,
            CMOpen.Mode.START,
            null,
            extras)
        CMBasic.presentFlow(flow)
    }



    // region ProgressTrait
    fun showProgress(message: String) {
        val hostActivity = activity ?: return
        try {
            // Only one progress dialog exists at a time. A call while one is showing keeps the old
            // title.
            if (progressDialog == null) {
                progressDialog = MaterialDialog.Builder(hostActivity)
                    .title(message)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .negativeText(R.string.dlg_btn_cancel)
                    .cancelable(false)
                    .autoDismiss(false)
                    .onNegative { _, _ ->
                        hideProgress()
                    }
                    .build()
                progressDialog!!.show()
            }
        } catch (e: Exception) {
            // Dialog errors are ignored
        }
    }

    fun hideProgress() {
        try {
            progressDialog?.dismiss();
            // Cleared so the next showProgress builds a fresh dialog.
            progressDialog = null;
        } catch (e: Exception) {
            // Dialog errors are ignored
        }
    }

    // region MessageTrait
    fun showMessage(message: Message) {
        val hostActivity = activity ?: return
        // With autoDismiss off, each button dismisses the dialog through its own handler.
        MaterialDialog.Builder(hostActivity)
            .title(message.title)
            .content(message.description)
            .positiveText(R.string.dlg_btn_ok)
            .negativeText(R.string.dlg_btn_cancel)
            .onPositive { dialog, which -> dialog.dismiss() }
            .onNegative { dialog, which -> dialog.dismiss() }
            .autoDismiss(false)
            .show()
    }

}
