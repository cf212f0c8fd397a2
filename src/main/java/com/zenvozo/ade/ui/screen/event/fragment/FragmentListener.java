/*
 * Receives the fragment shows and hides that FragmentGenerator broadcasts.
 */
package com.zenvozo.ade.ui.screen.event.fragment;

public interface FragmentListener {

    void onShowFragment(FragmentEvent event);

    void onHideFragment(FragmentEvent event);
}
