package com.zenvozo.ade.ui.screen.event.dispatch;

public interface OnDispatchListener {

    /**
     * @return true when the touch is consumed, so the views don't get it
     */
    boolean onDispatch(DispatchEvent event);
}
