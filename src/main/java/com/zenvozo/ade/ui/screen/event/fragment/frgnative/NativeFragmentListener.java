/*
 * Receives the platform fragment shows and hides from NativeFragmentGenerator.
 */
package com.zenvozo.ade.ui.screen.event.fragment.frgnative;

public interface NativeFragmentListener {

    void onShowFragment(NativeFragmentEvent event);

    void onHideFragment(NativeFragmentEvent event);
}
