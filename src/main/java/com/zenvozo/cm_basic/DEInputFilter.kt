/*
 * Input filter base that builds the text an edit would produce and lets subclasses accept, reject
 * or replace it. A replacement is set as the whole text on the weakly held EditText, with the
 * cursor moved to the end.
 */
package com.zenvozo.cm_basic

import android.text.InputFilter
import android.text.Spanned
import android.widget.EditText
import java.lang.ref.WeakReference

abstract class DEInputFilter : InputFilter {

    var didUpdate = false

    class CheckResult(val success: Boolean, val new: String?)

    var editText: WeakReference<EditText>? = null

    abstract fun check(text: String): CheckResult

    override fun filter(
        source: CharSequence, start: Int, end: Int,
        dest: Spanned, dstart: Int, dend: Int
    ): CharSequence? {
        // The setText below enters filter again; this flag lets that single call through without a
        // check.
        if (didUpdate) {
            didUpdate = false
            return null
        }

        val text = dest.subSequence(0, dstart).toString() + source + dest.subSequence(dend, dest.length).toString()
        val result = check(text)
        return when {
            // Returning an empty string drops the inserted characters and keeps the old text.
            !result.success -> ""
            result.new != null -> {
                didUpdate = true
                editText?.get()?.setText(result.new)
                editText?.get()?.setSelection(result.new.length)
                null
            }
            else -> null
        }
    }
}
