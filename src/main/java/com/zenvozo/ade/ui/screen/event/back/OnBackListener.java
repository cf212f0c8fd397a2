package com.zenvozo.ade.ui.screen.event.back;

public interface OnBackListener {

    /**
     * @return true when the press is consumed, so nothing else handles it
     */
    boolean onBackPressed(BackEvent event);
}
