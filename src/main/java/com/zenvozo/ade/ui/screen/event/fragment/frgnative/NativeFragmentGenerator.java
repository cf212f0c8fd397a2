/*
 * Does the same broadcasting as for support fragments, but for platform android.app fragments.
 * Every listener hears each show and hide in the order it was added, and none can consume the
 * event. The list is copied before each walk, so callbacks can change it.
 */
package com.zenvozo.ade.ui.screen.event.fragment.frgnative;

import java.util.ArrayList;
import java.util.List;

public class NativeFragmentGenerator {

    private final List<NativeFragmentListener> listeners = new ArrayList<>();

    public void addListener(NativeFragmentListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NativeFragmentListener listener) {
        listeners.remove(listener);
    }

    public void fireShowFragment(NativeFragmentEvent event) {
        for (NativeFragmentListener listener : new ArrayList<>(listeners)) {
            listener.onShowFragment(event);
        }
    }

    public void fireHideFragment(NativeFragmentEvent event) {
        for (NativeFragmentListener listener : new ArrayList<>(listeners)) {
            listener.onHideFragment(event);
        }
    }
}
