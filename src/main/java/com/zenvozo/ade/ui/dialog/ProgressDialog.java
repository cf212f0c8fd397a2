/*
 * Lays out a spinner and a text line in a horizontal row as the dialog's view, then shows it
 * through Dialog.show, which applies the cancel rules. setMessage later changes the same title and
 * text view.
 */
package com.zenvozo.ade.ui.dialog;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.ui.screen.Activity;

/**
 * A spinning progress with a message; cancelling it (back) finishes it with result 0.
 */
public class ProgressDialog extends Dialog {

    private TextView messageView;

    public ProgressDialog(Activity<?> activity) {
        super(activity);
    }

    public ProgressDialog(Activity<?> activity, boolean cancelable) {
        super(activity, cancelable);
    }

    public void show(Message message) {
        // One padding value is used on all four sides of the row and as the gap between the
        // spinner and the text.
        int padding = getActivity().getDimensionPixelSize(com.zenvozo.ade.R.dimen.dialog_padding);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getActivity()));
        messageView = new TextView(getActivity());
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
        // The title is skipped only when it is null; an empty title is still set.
        if (message.getTitle() != null) {
            alertDialog.setTitle(message.getTitle());
        }
        messageView.setText(message.getDescription());
        show(alertDialog);
    }

    /**
     * Changes the message of the shown dialog.
     */
    public void setMessage(Message message) {
        if (message.getTitle() != null) {
            getAlertDialog().setTitle(message.getTitle());
        }
        // Needs show(Message) to have run first, since that is where messageView and the
        // AlertDialog are made.
        messageView.setText(message.getDescription());
    }
}
