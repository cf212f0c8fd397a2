/*
 * Contract for showing an info message or a two-button dialog whose answer returns through
 * DialogCallback.
 */
package com.zenvozo.cm_dialog

import com.zenvozo.ade.core.message.Message

interface IView {

    fun showInfo(message: Message)

    fun showDialog(message: Message, callback: DialogCallback?)

    interface DialogCallback {

        fun onPositiveButtonClicked()

        fun onNegativeButtonClicked()
    }

}
