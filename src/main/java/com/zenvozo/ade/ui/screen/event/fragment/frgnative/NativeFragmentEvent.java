package com.zenvozo.ade.ui.screen.event.fragment.frgnative;

import android.app.Fragment;

import java.util.EventObject;

/**
 * A platform (android.app) fragment that was shown or hidden.
 */
public class NativeFragmentEvent extends EventObject {

    public NativeFragmentEvent(Fragment fragment) {
        super(fragment);
    }
}
