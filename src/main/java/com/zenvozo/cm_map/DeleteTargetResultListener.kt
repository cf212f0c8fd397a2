/*
 * Sends ACTION_DELETE_TARGET_FEATURE with an empty payload only when the dialog result is -1, and
 * always returns true.
 */
package com.zenvozo.cm_map

import com.zenvozo.ade.ui.dialog.Dialog
import com.zenvozo.ade.ui.dialog.listener.ResultListener

internal class DeleteTargetResultListener: ResultListener {
    override fun onResult(dialog: Dialog): Boolean {
        if (dialog.result == -1) {
            Notifications.ACTION_DELETE_TARGET_FEATURE().send("")
        }
        return true
    }
}
