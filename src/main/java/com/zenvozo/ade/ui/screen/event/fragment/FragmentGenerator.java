/*
 * Broadcasts shown and hidden support fragments to every registered listener, in the order they
 * were added. Neither call stops early or returns a result. Each fire walks a snapshot, so
 * listeners may register or unregister during a callback.
 */
package com.zenvozo.ade.ui.screen.event.fragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentGenerator {

    private final List<FragmentListener> listeners = new ArrayList<>();

    public void addListener(FragmentListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FragmentListener listener) {
        listeners.remove(listener);
    }

    public void fireShowFragment(FragmentEvent event) {
        for (FragmentListener listener : new ArrayList<>(listeners)) {
            listener.onShowFragment(event);
        }
    }

    public void fireHideFragment(FragmentEvent event) {
        for (FragmentListener listener : new ArrayList<>(listeners)) {
            listener.onHideFragment(event);
        }
    }
}
