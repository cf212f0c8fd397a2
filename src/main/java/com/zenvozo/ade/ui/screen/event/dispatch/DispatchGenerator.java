package com.zenvozo.ade.ui.screen.event.dispatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes touches to every listener; the touch counts as consumed when any of them consumes it.
 */
public class DispatchGenerator {

    private final List<OnDispatchListener> listeners = new ArrayList<>();

    public void addListener(OnDispatchListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnDispatchListener listener) {
        listeners.remove(listener);
    }

    public boolean fireDispatch(DispatchEvent event) {
        boolean consumed = false;
        for (OnDispatchListener listener : new ArrayList<>(listeners)) {
            consumed |= listener.onDispatch(event);
        }
        return consumed;
    }
}
