package com.zenvozo.ade.ui.dialog;

import android.app.AlertDialog;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.ui.screen.Activity;

/**
 * A message with buttons. With two buttons the first is negative and the last positive, with
 * three the middle one is neutral; a single button, and the plain OK of show(Message), is
 * positive.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(Activity<?> activity) {
        super(activity);
    }

    public InfoDialog(Activity<?> activity, boolean cancelable) {
        super(activity, cancelable);
    }

    public void show(Message message) {
        show(message, getString(android.R.string.ok));
    }

    /**
     * The buttons are routed to this dialog's own click handler after show, so a result listener
     * that returns false keeps the dialog open.
     */
    public void show(Message message, String... buttons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(buttons[buttons.length - 1], null);
        if (buttons.length > 1) {
            builder.setNegativeButton(buttons[0], null);
        }
        if (buttons.length > 2) {
            builder.setNeutralButton(buttons[1], null);
        }
        AlertDialog alertDialog = builder.create();
        setMessage(message, alertDialog);
        show(alertDialog);
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            alertDialog.getButton(which).setTag(which);
            alertDialog.getButton(which).setOnClickListener(this);
        }
    }

    /**
     * Changes the message of the shown dialog.
     */
    public void setMessage(Message message) {
        setMessage(message, getAlertDialog());
    }
}
