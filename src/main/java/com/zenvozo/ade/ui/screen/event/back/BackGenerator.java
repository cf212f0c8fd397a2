/*
 * Holds a screen's back listeners in a plain list. A listener added twice is called twice, and
 * removeListener drops only its first entry.
 */
package com.zenvozo.ade.ui.screen.event.back;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes back presses to its listeners, the last added first, until one consumes it.
 */
public class BackGenerator {

    private final List<OnBackListener> listeners = new ArrayList<>();

    public void addListener(OnBackListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnBackListener listener) {
        listeners.remove(listener);
    }

    public boolean fireBack(BackEvent event) {
        // Iterates a copy, so a listener can add or remove listeners during the call without
        // breaking the walk.
        List<OnBackListener> list = new ArrayList<>(listeners);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).onBackPressed(event)) {
                return true;
            }
        }
        return false;
    }
}
