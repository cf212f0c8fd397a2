/*
 * Contract for keyed progress dialogs: open a spinner or bounded bar under a DialogKey, advance
 * it, and close it by the same key.
 */
package com.zenvozo.cm_dialog

interface IProgressView {

    fun showProgress (key: DialogKey, message: String, isCancelable: Boolean, callback: Callback?)

    fun showProgress (key: DialogKey, message: String, maxSize: Int, cancelButton: String, callback: Callback?)

    fun incrementProgress (key: DialogKey, percent: Int)

    fun hideProgress (key: DialogKey)

    interface Callback {

        fun onNegativeClicked ()
    }
}
