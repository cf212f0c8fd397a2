package com.zenvozo.ade.ui.dialog.listener;

import com.zenvozo.ade.ui.dialog.Dialog;

public interface ResultListener {

    /**
     * Called when the dialog finishes; Dialog.getResult tells how (-1 positive, -2 negative, 0
     * cancelled).
     *
     * @return true to close the dialog
     */
    boolean onResult(Dialog dialog);
}
