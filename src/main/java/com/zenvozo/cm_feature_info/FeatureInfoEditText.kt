/*
 * An edit text that accepts input only while a field type is set, filtering typed text through
 * that field's filter and, when a QR callback exists, showing a QR icon at its end. A touch down
 * on that icon runs the callback. While editing is enabled, losing focus pulls focus back, but
 * only when callRefocus is true, and the insets callback (API 30 and above) is the only code that
 * sets it. changeFocus is the single switch that turns editing, the icon and refocusing on or off
 * together.
 */
package com.zenvozo.cm_feature_info

import android.content.Context
import android.os.Build
import android.text.InputFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import androidx.appcompat.widget.AppCompatEditText
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.cm_icons.SimpleIconName

class FeatureInfoEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatEditText(context, attrs, defStyle) {

    /**
     * Must be set before changeFocus, since handleFocus checks it only there; while it is null, no
     * icon is shown and taps start nothing.
     */
    var qrBlock: (() -> Unit)? = null
    /**
     * True only while a field type is set; it gates both the focus listener and the insets
     * callback.
     */
    private var refocus = false
    /**
     * Reset on each changeFocus so a value left over from an earlier editing session cannot
     * trigger a refocus.
     */
    private var callRefocus = false

    init {
        onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && refocus && callRefocus) requestFocus()
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // Refocusing is allowed only once every running insets animation has finished
            setWindowInsetsAnimationCallback(object : WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {
                override fun onProgress(
                    insets: WindowInsets,
                    runningAnimations: MutableList<WindowInsetsAnimation>
                ): WindowInsets {
                    if (!refocus) {
                        callRefocus = false
                        return insets
                    }
                    // Example: while the keyboard animation is at fraction 0.6, this stays false;
                    // once every running animation reports 1, it becomes true.
                    callRefocus = !runningAnimations.any { it.fraction != 1f }
                    return insets
                }
            })
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            compoundDrawables.filterNotNull().firstOrNull()?.let {
                // Hit test: x must lie within the icon's width of the right edge, and y within
                // half the icon's height of the vertical centre. Example: with a view height of
                // 100 and an icon 24 high, y must be between 38 and 62.
                if (event.x >= width - it.bounds.width() && event.y <= height / 2 + it.bounds.height() / 2 && event.y >= height / 2 - it.bounds.height() / 2) {
                    qrBlock?.invoke()
                }
            }
        }
        // Super still runs, so normal cursor and focus handling happen even after an icon tap.
        return super.onTouchEvent(event)
    }

    fun changeFocus(fieldType: Field.Type?) {
        isFocusable = fieldType != null
        isFocusableInTouchMode = fieldType != null
        filters = if (fieldType != null) arrayOf<InputFilter>(FieldUtils.Filter(fieldType)) else emptyArray<InputFilter>()
        handleFocus(fieldType != null)
        // refocus is cleared before clearFocus runs, so the focus listener does not take focus
        // straight back when editing is switched off.
        refocus = fieldType != null
        callRefocus = false
        if (fieldType != null) requestFocus() else clearFocus()
    }

    private fun handleFocus(hasFocus: Boolean) {
        if (hasFocus && qrBlock != null)
            setCompoundDrawablesWithIntrinsicBounds(null, null, SimpleIconName.img_identify_info_qr_code.cell(), null)
        else
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    override fun isSuggestionsEnabled(): Boolean = false
}
