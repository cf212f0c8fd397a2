/*
 * Builds a settings screen that lists coordinate systems, marks the one currently stored as the
 * main wkid, and saves the clicked entry's value before closing. The names and their numeric
 * values come from two parallel string arrays, matched by position. onCreate fills both lists and
 * the settings manager before it creates the entries. The preferences list keeps every entry so
 * that the search box can rebuild the screen with only the entries whose title contains the typed
 * text.
 */
package com.zenvozo.cmstandard_settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.cm_icons.IconStyle;
import com.zenvozo.cm_icons.MapIconName;
import com.zenvozo.cm_icons.SimpleIconName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Layout(layoutName = "", optionsMenuName = "frg_system_coordinate")
public class SystemCoordinateFragment extends SettingsFragment implements Preference.OnPreferenceClickListener {

    private PreferenceScreen screen;
    /**
     * Each name sits at the same position as its value in systemCoordinatesValues, so an index
     * found in one list is used to read the other.
     */
    private List<String> systemCoordinatesAliases;
    private List<String> systemCoordinatesValues;
    private SettingsManager settingsManager;
    /**
     * This list holds every entry ever built, including those the filter has removed from the
     * screen, so a shorter query can add them back.
     */
    private List<Preference> preferences = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        // Returning here leaves screen, both lists and settingsManager null.
        if (activity == null)
            return;

        screen = getPreferenceManager().createPreferenceScreen(activity);
        setPreferenceScreen(screen);

        // A retained instance keeps the built entries and lists across configuration changes
        // instead of rebuilding them.
        setRetainInstance(true);
        settingsManager = new SettingsManager(getContext());
        systemCoordinatesAliases = Arrays.asList(getResources().getStringArray(R.array.system_coordinates_entries));
        systemCoordinatesValues = Arrays.asList(getResources().getStringArray(R.array.system_coordinates_entries_values));
        // This has to run last, because it reads both lists, the settings manager and the screen
        // assigned above.
        onLoadSystemCoordinates();
    }


    private void onLoadSystemCoordinates() {
        Context context = getContext();
        if (context == null)
            return;

        for (String system : systemCoordinatesAliases) {
            Preference pref = new Preference(context);
            pref.setTitle(system);
            pref.setLayoutResource(R.layout.frg_settings_check_box);
            // indexOf returns the first match, so if two names were the same, both entries would
            // use the first one's value.
            int index = systemCoordinatesAliases.indexOf(system);
            // The stored value is parsed as an integer each time. Only the entry whose value
            // equals the current main wkid gets the checked icon, and the others get no icon.
            if (settingsManager.getMainWkid() == Integer.valueOf(systemCoordinatesValues.get(index)).intValue())
                pref.setIcon(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED.INSTANCE));
            pref.setOnPreferenceClickListener(this);
            preferences.add(pref);
            screen.addPreference(pref);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        String name = String.valueOf(preference.getTitle());
        // The title must be one of the names, since indexOf returns -1 otherwise and the get call
        // below would then throw.
        int index = systemCoordinatesAliases.indexOf(name);
        settingsManager.setMainWkid(Integer.valueOf(systemCoordinatesValues.get(index)));

        // With an empty back stack, this fragment is the activity's first screen, so the whole
        // activity closes. Otherwise the inherited finish() is used.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() == 0 && getActivity() != null)
            getActivity().finish();
        else {
            finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.frg_system_coordinate_txt_caption));
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The options menu must contain menu_btn_search with a SearchView as its action view, or
        // the calls below fail.
        MenuItem menuItem = menu.findItem(R.id.menu_btn_search);
        menuItem.setIcon(MapIconName.img_search_button.action());
        menuItem.setVisible(true);

        final SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // The search field collapses only when it loses focus with no text in it.
                if (!focused && searchView.getQuery().toString().isEmpty())
                    menuItem.collapseActionView();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting just clears focus, because filtering already happens on every text
                // change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearch(newText);
                return true;
            }

        });
    }

    private void onSearch(String text) {

        try {
            // The matching entries are added back in their original creation order.
            screen.removeAll();
            for (Preference preference : preferences) {
                // Both title and query are upper-cased, so the match ignores case; an
                // empty query matches every entry.
                if (preference.getTitle().toString().toUpperCase().contains(text.toUpperCase())) {
                    screen.addPreference(preference);
                }
            }
        }catch (Exception e){

        }

    }

}
