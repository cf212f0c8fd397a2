/*
 * Base for settings fragments hosted by SettingsActivity, adding a helper that swaps another
 * settings fragment into the same container.
 */
package com.zenvozo.cmstandard_settings;

import androidx.fragment.app.FragmentTransaction;

public abstract class SettingsFragment extends com.zenvozo.ade.ui.screen.SettingsFragment<SettingsActivity> {

    // Transactions operation.
    protected void show(SettingsFragment fragment, boolean toBackStack) {
        // Tagged with the class name; with toBackStack set, SettingsActivity's back handling
        // returns to this fragment.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(getContainer().getId(), fragment, fragment.getClass().getName());
        if(toBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

}
