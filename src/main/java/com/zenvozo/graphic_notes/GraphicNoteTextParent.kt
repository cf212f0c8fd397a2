package com.zenvozo.graphic_notes

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

/**
 * Holds the text being typed for a text note; it can be moved (x, y) and turned (rotation). After
 * each edit it reports where it is, so the pan view drags it from there.
 */
class GraphicNoteTextParent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val editText: EditText = EditText(context).apply {
        background = null
        setBackgroundColor(Color.TRANSPARENT)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.graphic_note_font_size).toFloat())
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        setHint(R.string.graphic_note_text_hint)
    }

    var afterChangeTextBlock: ((Float, Float) -> Unit)? = null

    init {
        addView(editText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                afterChangeTextBlock?.invoke(x, y)
            }
        })
    }

    /** Empties the text and measures the empty box. */
    fun clear() {
        editText.setText("")
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    }

    fun clearRotation() {
        rotation = 0f
    }
}
