/*
 * Maps a geodatabase field type to Android input-type flags and applies them to an EditText.
 * Integer types get signed numeric input, and DOUBLE also allows a decimal point. All other types
 * get text input, which is multi-line only for an enabled edit that allows more than one line.
 */
package com.zenvozo.cm_feature_info

import android.text.InputType
import android.widget.EditText

import com.zenvozo.carrymap.sdk.geodatabase.Field

internal fun Field.Type.setupEditText(editText: EditText) {
    // A disabled edit, or one limited to a single line, gets plain single-line text input even
    // when maxLines would allow more.
    val isMultiLineEdit = editText.isEnabled && editText.maxLines > 1
    val (inputType, withNumber) = getInputType(isMultiLineEdit)
    if (withNumber)
        editText.inputType = inputType
    else {
        // Text input also sets the raw input type
        editText.setInputType(inputType)
        editText.setRawInputType(inputType)
    }
}

/**
 * Returns the input-type flags together with a numeric marker that picks how setupEditText applies
 * them. For example, DOUBLE gives TYPE_CLASS_NUMBER | DECIMAL | SIGNED and true.
 */
fun Field.Type.getInputType(isMultiLineEdit: Boolean): Pair<Int, Boolean> {
    return when(this) {
        Field.Type.INTEGER, Field.Type.BIG_INTEGER, Field.Type.SMALL_INTEGER ->
            Pair(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED, true)

        Field.Type.DOUBLE ->
            Pair(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED, true)
        else ->
            Pair(if (isMultiLineEdit) (InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            else InputType.TYPE_CLASS_TEXT, false)
    }
}
