package com.zenvozo.ade.ui.screen.event.fragment;

import androidx.fragment.app.Fragment;

import java.util.EventObject;

/**
 * A fragment that was shown or hidden.
 */
public class FragmentEvent extends EventObject {

    public FragmentEvent(Fragment fragment) {
        super(fragment);
    }
}
