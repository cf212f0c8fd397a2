/*
 * Hosts the settings screen with the toolbar's up arrow enabled. On first load it puts a fragment
 * into the content frame: BasicFragment by default, or the SettingsFragment subclass whose Class
 * the starting intent passed under KEY_INTENT_START_FRAGMENT_CLASS. The toolbar home button closes
 * the activity. Back first pops fragments pushed onto the back stack, then falls through to the
 * normal back behaviour.
 */
package com.zenvozo.cmstandard_settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.cm_basic.BasicActivity;

import java.io.Serializable;

@Layout(
        layoutName = "act_settings",
        toolbarName = "tool_bar"
)
public class SettingsActivity extends BasicActivity {
    private static final String TAG = SettingsActivity.class.getCanonicalName();

    public final static String KEY_INTENT_START_FRAGMENT_CLASS = SettingsActivity.class.getName() + ".key_intent_start_fragment_class";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the slide-out animation played when the activity finishes.
        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        logEvent("settings_show_window");
    }

    @Override
    protected void onPostFindViews(@Nullable Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onFirstLoad() {
        super.onFirstLoad();

        // The extra must be a Class of a SettingsFragment subclass; any other Class fails the cast
        // on instantiation.
        Serializable serializableExtra = getIntent().getSerializableExtra(KEY_INTENT_START_FRAGMENT_CLASS);

        SettingsFragment fragment;
        if (serializableExtra == null) {
            fragment = new BasicFragment();
        } else {
            Class<?> prefFragmentClass = (Class<?>) serializableExtra;
            // Built through the FragmentFactory from the class name instead of direct
            // construction.
            fragment = (SettingsFragment) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), prefFragmentClass.getName());
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Uses replace without the back stack, so back from this first fragment leaves the
        // activity.
        ft.replace(R.id.act_settings_frm_content, fragment, fragment.getClass().getName());
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base result is ignored; only the home item is handled here and every other item
        // returns false.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Entries come from SettingsFragment.show with toBackStack true, so back returns to the
        // previous settings page before the activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
