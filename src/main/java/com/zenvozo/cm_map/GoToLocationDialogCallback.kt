/*
 * Dialog callback that runs the accept action on the positive button; the negative button does
 * nothing.
 */
package com.zenvozo.cm_map

import com.zenvozo.cm_dialog.IView

class GoToLocationDialogCallback(
        private val acceptAction: () -> Unit
) : IView.DialogCallback {

    override fun onPositiveButtonClicked() {
        acceptAction()
    }

    override fun onNegativeButtonClicked() {
        //do nothing
    }
}
