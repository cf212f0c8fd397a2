/*
 * Holds at most one back listener. Setting another replaces it, and setting null removes it.
 */
package com.zenvozo.ade.ui.view.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.zenvozo.ade.ui.screen.event.back.BackEvent;
import com.zenvozo.ade.ui.screen.event.back.OnBackListener;

/**
 * A text field that reports back presses made while it has the keyboard.
 */
public class EditText extends AppCompatEditText {

    private OnBackListener backListener;

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackListener(OnBackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * A consumed back leaves the keyboard as it is.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of back is reported, so one press yields one BackEvent. The down event,
        // and any press the listener does not consume, go on to the superclass's pre-IME handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backListener != null
                && backListener.onBackPressed(new BackEvent(this))) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
