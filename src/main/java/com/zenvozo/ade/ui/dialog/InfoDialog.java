package com.zenvozo.ade.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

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

    public void show(Message message, String... buttons) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish(which, null);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(buttons[buttons.length - 1], listener);
        if (buttons.length > 1) {
            builder.setNegativeButton(buttons[0], listener);
        }
        if (buttons.length > 2) {
            builder.setNeutralButton(buttons[1], listener);
        }
        AlertDialog alertDialog = builder.create();
        setMessage(message, alertDialog);
        show(alertDialog);
    }

    /**
     * Changes the message of the shown dialog.
     */
    public void setMessage(Message message) {
        setMessage(message, getAlertDialog());
    }
}
