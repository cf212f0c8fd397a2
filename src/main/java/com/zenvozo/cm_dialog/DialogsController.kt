/*
 * Builds and tracks Material dialogs for one screen: info popups, confirm dialogs, a cancellable
 * task spinner and keyed progress dialogs. The screen is held only through a weak reference, and
 * each builder-based method returns silently once it is gone, so activity must be set before
 * anything can appear. Progress dialogs live in a map by DialogKey. The key's behavior decides
 * whether a new request replaces, keeps or opens beside an existing one, and each dialog's dismiss
 * listener removes its own entry. dispose closes the tracked dialogs and detaches the screen.
 */
package com.zenvozo.cm_dialog

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.task.Task
import com.zenvozo.ade.ui.dialog.Dialog
import com.zenvozo.ade.ui.dialog.InfoDialog
import com.zenvozo.ade.ui.dialog.listener.ResultListener
import com.zenvozo.ade.ui.screen.Activity

import java.lang.ref.WeakReference

/**
 * Serves IView and IProgressView from the same map, so a DEFAULT dialog from showDialog and keyed
 * progress dialogs share one store.
 */
class DialogsController :IView, IProgressView {

    /**
     * Weak, so this controller does not keep a finished screen alive. It is read through activity,
     * which yields null once the screen is collected.
     */
    private var _act: WeakReference<Activity<*>>? = null
    private var infoDialog: InfoDialog? = null
    /**
     * Exception waiting to be reported when the user closes the info dialog.
     */
    private var infoException: Exception? = null

    var activity: Activity<*>?
        get () { return _act?.get() }
        /**
         * Setting a screen builds a fresh InfoDialog for it. Setting null disposes the current
         * one, and showMessage then skips it through its isDispose check.
         */
        set (act) {
            _act = if (act != null) WeakReference(act) else null
            if (act != null) {
                infoDialog = InfoDialog(act)
            } else {
                infoDialog?.dispose()
            }
        }

    /**
     * Updates the text in place if the info dialog is open, otherwise shows it. The exception is
     * stored, not reported at once. Closing the dialog passes it to onException and clears it. The
     * listener is replaced on every call, so only the latest onException is used, and a null
     * exception leaves an earlier stored one in place.
     */
    fun showMessage (message: Message, exception: Exception?, onException: ((e: Exception) -> Unit)?) {
        infoDialog?.run {
            if (!isDispose) {
                if (isShow) {
                    setMessage(message)
                } else {
                    show(message)
                }
            }
        }
        infoDialog?.resultListener = object : ResultListener {
            override fun onResult(dialog: Dialog): Boolean {
                infoException?.let { ex ->
                    onException?.invoke (ex)
                }
                infoException = null
                return true
            }
        }
        exception?.let {
            infoException = it
        }
    }

    // region <IView>

    override fun showInfo(message: Message) {
        // Shows an OK-only dialog with no callback, or nothing when the screen is gone.
        val act = activity ?: return
        val dialog = MaterialDialog.Builder(act)
                .title(message.title)
                .content(message.description)
                .positiveText(R.string.dlg_btn_ok)
                .show()
        // The DEFAULT entry is taken only when no dialog under it is showing, and only the tracked one is closed by dispose().
        if (dialogs[DialogKey.DEFAULT]?.isShowing != true) dialogs.put(DialogKey.DEFAULT, dialog)
    }

    /**
     * Shorthand for the OK/Cancel variant.
     */
    override fun showDialog(message: Message, callback: IView.DialogCallback?) {
        showDialog(message, DialogButtons.OK_CANCEL, callback)
    }

    // endregion

    fun setLoginProgress(visibility: Boolean) {
        // PREFER_SHOWED makes showProgress return early while the map holds a dialog under an
        // equal key. false dismisses it, and its listener frees the entry.
        val key = DialogKey.CUSTOM("login", DialogKey.Behavior.PREFER_SHOWED)
        if (visibility) {
            // An empty message gives an untitled spinner with no Cancel button.
            showProgress(key, "", false, null)
        } else {
            hideProgress(key)
        }
    }

    /**
     * Task whose cancel(true) runs from the task dialog's Cancel button.
     */
    var task: Task<*,*,*>? = null

    /**
     * Non-null while the task spinner exists, and showTask ignores calls until it is cleared.
     */
    protected var taskDialog: MaterialDialog? = null

    /**
     * Opens at most one spinner. cancelable(false) and autoDismiss(false) keep it open until
     * Cancel or hideTask. Cancel dismisses it, clears taskDialog and cancels the task.
     */
    fun showTask(task: Task<*,*,*>?, message: String) {
        val act = activity ?: return
        try {
            if (taskDialog != null) return
            this.task = task
            taskDialog = MaterialDialog.Builder(act)
                    .title(message)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .negativeText(R.string.dlg_btn_cancel)
                    .cancelable(false)
                    .autoDismiss(false)
                    .onNegative(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            taskDialog?.dismiss()
                            taskDialog = null
                            task?.cancel(true)
                        }
                    })
                    .build()
            taskDialog?.show()
        } catch (e: Exception) {
            // Failures are printed and not rethrown, so callers get no signal.
            e.printStackTrace()
        }
    }

    /**
     * Clearing taskDialog lets the next showTask open a new spinner.
     */
    fun hideTask() {
        try {
            taskDialog?.dismiss()
            taskDialog = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null or empty title and message are left out. onAny fires for any action button, here only
     * OK. The dialog is not tracked, so dispose does not close it.
     */
    fun showDialog (title: CharSequence?, message: CharSequence?, callback: (() -> Unit)?) {
        val act = activity ?: return
        val builder = MaterialDialog.Builder(act).positiveText(R.string.dlg_btn_ok)
        if (!(title == null || title.isEmpty())) builder.title(title)
        if (!(message == null || message.isEmpty())) builder.content(message)
        builder.onAny { _, _ -> callback?.invoke ()}.build().show()
    }

    /**
     * Selects the label pair for the two buttons.
     */
    enum class DialogButtons {
        OK_CANCEL, YES_NO
    }

    /**
     * Adds title and description only when non-null. Buttons are wired to the callback only when
     * one is given.
     */
    fun showDialog(message: Message, buttonsType: DialogButtons, callback: IView.DialogCallback?) {
        val act = activity ?: return
        val builder = MaterialDialog.Builder(act)
                .positiveText(if (buttonsType == DialogButtons.OK_CANCEL) R.string.dlg_btn_ok else R.string.yes)
                .negativeText(if (buttonsType == DialogButtons.OK_CANCEL) R.string.dlg_btn_cancel else R.string.no)
        message.title?.let { builder.title(it) }
        message.description?.let { builder.content(it) }
        if (callback != null) {
            builder.onPositive(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    callback.onPositiveButtonClicked()
                }
            })
                    .onNegative(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            callback.onNegativeButtonClicked()
                        }
                    })
        }
        val dialog = builder.show()
        // Always overwrites the DEFAULT entry, so an earlier DEFAULT dialog stays on screen but is
        // no longer closed by dispose.
        dialogs.put(DialogKey.DEFAULT, dialog)
    }

    /**
     * Title of the latest progress request. It is cleared on hide, on Cancel with a callback, and
     * on dispose.
     */
    private var progressMessage: String? = null

    /**
     * Open dialogs by key. showInfo and showDialog store under DEFAULT, and progress dialogs under
     * their own keys.
     */
    private val dialogs = HashMap<DialogKey, MaterialDialog>()

    // region <IProgressView>

    override fun showProgress(key: DialogKey, message: String, isCancelable: Boolean, callback: IProgressView.Callback?) {
        // DISMISS_SHOWED closes the dialog under the key first, and PREFER_SHOWED keeps an
        // existing one. Any other behavior overwrites the entry and leaves the earlier dialog on
        // screen untracked.
        val act = activity ?: return
        when (key.behavior) {
            DialogKey.Behavior.DISMISS_SHOWED -> {
                hideProgress(key)
            }
            DialogKey.Behavior.PREFER_SHOWED -> {
                if (dialogs[key] != null) return
            }
            else -> {}
        }
        progressMessage = message
        val builder = MaterialDialog.Builder(act)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .dismissListener {
                    // Example: under DISMISS_SHOWED, A is dismissed and B is stored under the same
                    // key. If A's listener runs afterwards, dialogs[key] is B, so B stays tracked.
                    if (dialogs[key] === it) dialogs.remove (key)
                }
        // Without a message the spinner has no title.
        if (message.isNotEmpty()) {
            builder.title(message)
        }
        if (isCancelable) {
            builder
                    .negativeText(R.string.dlg_btn_cancel)
            builder.onNegative(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    // Without a callback, Cancel leaves progressMessage set and notifies no one.
                    if (callback != null) {
                        progressMessage = null
                        callback.onNegativeClicked()
                    }
                }
            })
        }
        val dialog = builder.show()
        dialogs.put(key, dialog)
    }

    /**
     * Uses the same key handling as the other overload. It shows a determinate bar from 0 to
     * maxSize, always with a Cancel button labelled cancelButton.
     */
    override fun showProgress(key: DialogKey, message: String, maxSize: Int, cancelButton: String, callback: IProgressView.Callback?) {
        val act = activity ?: return
        when (key.behavior) {
            DialogKey.Behavior.DISMISS_SHOWED -> {
                hideProgress(key)
            }
            DialogKey.Behavior.PREFER_SHOWED -> {
                if (dialogs[key] != null) return
            }
            else -> {}
        }
        progressMessage = message
        val builder = MaterialDialog.Builder(act)
                .title(message)
                .progress(false, maxSize, false)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .negativeText(cancelButton)
                .dismissListener {
                    if (dialogs[key] === it) dialogs.remove(key)
                }
        builder.onNegative(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                if (callback != null) {
                    progressMessage = null
                    callback.onNegativeClicked()
                }
            }
        })
        val dialog = builder.show()
        dialogs.put(key, dialog)
    }

    /**
     * Adds to the bar's current value rather than setting it. For example, three calls with 10 on
     * a bar of maxSize 100 leave it at 30. Unknown keys are ignored.
     */
    override fun incrementProgress(key: DialogKey, percent: Int) {
        val dialog = dialogs[key] ?: return
        dialog.incrementProgress(percent)
    }

    /**
     * Only dismisses. The entry is removed by the dismiss listener, which showInfo and showDialog
     * dialogs lack, so their DEFAULT entry stays.
     */
    override fun hideProgress(key: DialogKey) {
        dialogs[key]?.dismiss()
        progressMessage = null
    }

    // endregion

    fun dispose() {
        // Closes every tracked dialog. The task spinner and untracked dialogs stay open.
        for (entry in dialogs.entries) {
            entry.value.dismiss()
        }
        dialogs.clear()
        // Through the setter this also disposes the InfoDialog.
        activity = null
        progressMessage = null
        dialogs.clear()
    }
}
