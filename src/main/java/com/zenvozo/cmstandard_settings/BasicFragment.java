/*
 * Backs the basic settings screen, where each preference is found by its string key and held in a
 * field. Titles, summaries and icons are filled from SettingsManager, brand data and the tile
 * cache, and listeners write the user's choices back and log an analytics event. onCreate creates
 * settingsManager and onFindPreference assigns the preference fields; onPostFindPreference and
 * onSetListeners read both, so those hooks depend on the earlier ones having run. Several fields
 * pass state between steps. cacheMaxSizeValues and the two coordinate lists are filled during
 * setup and read later by the cache-size and activity-result handlers. symbolDialog is set by
 * showSymbols and dismissed by the icon pickers.
 */
package com.zenvozo.cmstandard_settings;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.validation.validator.Result;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.sdk.common.Cache;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_basic.IBrandData;
import com.zenvozo.cm_icons.DefaultIcons;
import com.zenvozo.cm_icons.IconStyle;
import com.zenvozo.cm_icons.SimpleIconName;
import com.zenvozo.cm_symbol_selection.BitmapUtils;
import com.zenvozo.cm_symbol_selection.SymbolAdapter;
import com.zenvozo.cm_symbol_selection.SymbolModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Settings fragment for general options: measure units, cache, icons, coordinate system, device
 * ID, author and on-map controls.
 */
@Layout(layoutName = "settings_basic")
public class BasicFragment extends SettingsFragment {

    /**
     * The meters and feet checkboxes act as a radio pair: the click listeners keep exactly one
     * checked, and only that one carries the marked checkbox icon.
     */
    private CheckBoxPreference measureUnitsMeters;
    private CheckBoxPreference measureUnitsFeet;
    /**
     * Visible only while meters are selected, because feet mode offers no separate area unit
     * choice here.
     */
    private ListPreference measureAreaUnits;
    private ListPreference cacheMaxSize;
    private ListPreference featureCreationMethods;
    private SwitchPreference showGPSInfo;
    private SwitchPreference locationFiltering;
    private Preference deviceId;
    private SwitchPreference autoTrackSaving;

    private Preference systemCoordinate;
    private Preference clearCacheButton;
    private Preference pushpinIcon;
    private Preference myLocationIcon;
    private Preference authorSection;
    private Preference author;
    private Preference showingControlsOnMap;
    /**
     * Display labels of the cache size list, indexed like its entry values; filled in
     * onPostFindPreference and read by setMaxCacheSize, so a size change before that would fail.
     */
    private CharSequence[] cacheMaxSizeValues;
    private SwitchPreference cascadeVisibilityMode;
    /**
     * Kept so that a second copy of the device ID cancels the previous toast instead of stacking
     * them.
     */
    private Toast toast;
    private SwitchPreference switchOffScreen;
    /**
     * The grid dialog most recently opened by showSymbols; the pushpin and location icon pickers
     * dismiss it after a selection.
     */
    private AlertDialog symbolDialog;
    private SettingsManager settingsManager;
    private DisplayMetrics metrics;

    /**
     * Request code for launching the coordinate system screen; onActivityResult matches it to
     * refresh the summary.
     */
    private final int SYSTEM_COORDINATE_KEY = 213;

    /**
     * Maps each map control to its switch id in dlg_settings_show_controls; only controls with an
     * entry get a switch wired in the controls dialog.
     */
    private final HashMap<ControlType, Integer> controlsOnMapSwitchIds = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metrics = getResources().getDisplayMetrics();
        // Every later hook reads settingsManager, so it must exist before preferences are found or
        // listeners set.
        this.settingsManager = new SettingsManager(getActivity());
    }

    @Override
    protected void onFindPreference() {
        super.onFindPreference();

        //noinspection ConstantConditions
        this.measureUnitsMeters = (CheckBoxPreference) findPreference(getString(R.string.settings_measure_units_meters_key));
        //noinspection ConstantConditions
        this.measureUnitsFeet = (CheckBoxPreference) findPreference(getString(R.string.settings_measure_units_feet_key));
        this.measureAreaUnits = (ListPreference) findPreference(getString(R.string.settings_measure_area_units_key));
        this.authorSection = findPreference(getString(R.string.settings_section_author_key));
        this.author = findPreference(getString(R.string.settings_author_key));
        this.deviceId = findPreference(getString(R.string.settings_device_id_key));
        this.clearCacheButton = findPreference(getString(R.string.settings_clear_cache_key));
        this.pushpinIcon = findPreference(getString(R.string.settings_section_pushpin_key));
        this.myLocationIcon = findPreference(getString(R.string.settings_section_my_location_key));
        this.systemCoordinate = findPreference(getString(R.string.settings_system_coordinate_key));
        this.cacheMaxSize = (ListPreference) findPreference(getString(R.string.settings_max_size_cache_key));
        this.switchOffScreen = (SwitchPreference) findPreference(getString(R.string.settings_device_blocking_title_key));
        this.switchOffScreen = (SwitchPreference) findPreference(getString(R.string.settings_device_blocking_title_key));
        this.cascadeVisibilityMode = (SwitchPreference) findPreference(getString(R.string.settings_cascade_mode_key));
        this.locationFiltering = (SwitchPreference) findPreference(getString(R.string.settings_location_filtering_key_2));
        this.showGPSInfo = (SwitchPreference) findPreference(getString(R.string.settings_gps_info_mode_key));
        this.featureCreationMethods = (ListPreference) findPreference(getString(R.string.settings_creation_features_method_key));
        this.autoTrackSaving = (SwitchPreference) findPreference(getString(R.string.settings_auto_track_saving_key));
        this.showingControlsOnMap = findPreference(getString(R.string.settings_hidden_controls_key));

        // Shows the device ID section only when brand settings enable it; any exception, such as a
        // missing preference or brand settings, is swallowed and the section keeps its
        // layout-defined visibility.
        try {
            //noinspection ConstantConditions
            findPreference(getString(R.string.settings_section_device_id_key)).setVisible(CMBasic.getBrandData().getSettings().getDeviceID());
        } catch (Exception e) {
            // skip
        }
    }

    @Override
    protected void onPostFindPreference(Bundle savedInstanceState) {
        super.onPostFindPreference(savedInstanceState);

        // Brand data decides whether authorship exists: without an Author both the section and its
        // entry are hidden. With one, the section title comes from the brand and the entry shows
        // the stored author name.
        IBrandData.Author authorObj = CMBasic.getBrandData().getSettings().getAuthor();
        authorSection.setVisible(authorObj != null);
        author.setVisible(authorObj != null);
        if (authorObj != null) {
            authorSection.setTitle(authorObj.getTitle());
            author.setTitle(this.settingsManager.getAuthor());
        }

        // Outside debug mode location filtering is removed from its group, not just hidden;
        // getParent is null when the preference is not in a group, so nothing is removed then.
        if (!settingsManager.isDebugModeOn()) {
            PreferenceGroup parent = locationFiltering.getParent();
            if (parent != null) {
                parent.removePreference(locationFiltering);
            }
        }

        // Restores the radio pair from the stored unit: feet checks feet and hides area units; any
        // other value checks meters and shows the area unit list with its stored value.
        if (settingsManager.getMeasureUnits().equals(MeasureUnits.FEET)) {
            measureUnitsFeet.setChecked(true);
            measureUnitsFeet.setIcon(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED.INSTANCE));
            measureUnitsMeters.setChecked(false);
            measureUnitsMeters.setIcon(null);
            measureAreaUnits.setVisible(false);
        } else {
            measureUnitsFeet.setChecked(false);
            measureUnitsFeet.setIcon(null);
            measureUnitsMeters.setChecked(true);
            measureUnitsMeters.setIcon(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED.INSTANCE));
            measureAreaUnits.setVisible(true);
            measureAreaUnits.setSummary(settingsManager.getAreaUnits());
        }

        featureCreationMethods.setSummary(settingsManager.getFeatureCreationMethod());

        // Builds the cache title in megabytes with two decimals. Example: a stored limit of
        // 52428800 and an actual size of 3145728 give cSize 3145728, then 3.00 MB.
        DecimalFormat formatter = new DecimalFormat("#0.00");
        double cSize = settingsManager.getCacheSize();
        double actualSize = 0;
        try {
            // If reading the actual size throws, actualSize stays 0 and the title shows 0.00.
            actualSize = Cache.getCacheSize();
        } catch (Exception e) {
            // skip
        }
        // Show the smaller of the stored size and the actual cache size
        if (!(actualSize > cSize)) {
            cSize = actualSize;
        }
        // If the cache size is zero, then we do not divide further
        cSize = cSize != 0 ? cSize / 1024 / 1024 : cSize;
        String cacheSize = getString(R.string.settings_clear_cache_title) + " (" + formatter.format(cSize) + " " + getString(R.string.settings_information_megabyte) + ")";

        switchOffScreen.setSingleLineTitle(false);
        cascadeVisibilityMode.setSingleLineTitle(false);
        clearCacheButton.setTitle(cacheSize);

        // Needs the stored value to be a numeric string listed among the entry values; otherwise
        // valueOf throws or findIndexOfValue returns -1 and the array index fails.
        Long currentValue = Long.valueOf(this.cacheMaxSize.getValue());
        cacheMaxSizeValues = this.cacheMaxSize.getEntries();
        this.cacheMaxSize.setSummary(cacheMaxSizeValues[this.cacheMaxSize.findIndexOfValue(currentValue.toString())]);

        // The pushpin name is the resource name saved by the pushpin picker, and getBitmap
        // resolves it back to a marker image.
        IBrandData brandData = CMBasic.getBrandData();
        String currentImageName = settingsManager.getPushpinName();
        BitmapDrawable bd = new BitmapDrawable(getResources(),
                brandData
                        .getMarkerImages()
                        .getBitmap(currentImageName)
        );
        pushpinIcon.setIcon(bd);

        // Guards the location icon lookup against a fragment that is no longer attached.
        if (getContext() != null) {
            IBrandData.ImagesSet myLocationIcons = brandData.getMyLocationIcons();
            String myLocationIconName = settingsManager.getMyLocationIconName();
            BitmapDrawable locationIconDrawable = new BitmapDrawable(getResources(), myLocationIcons.getBitmap(myLocationIconName));
            myLocationIcon.setIcon(locationIconDrawable);
        }

        //select current coordinate system and set his name on screen
        String[] aliases = getResources().getStringArray(R.array.system_coordinates_entries);
        // Aliases and values are parallel arrays: the alias at index i names the coordinate system
        // whose wkid string is at index i in the values array.
        systemCoordinatesAliases = Arrays.asList(aliases);

        String[] values = getResources().getStringArray(R.array.system_coordinates_entries_values);
        systemCoordinatesValues = Arrays.asList(values);

        // Example: if the values array held "4326" at index 1 and the stored wkid is 4326, the
        // summary shows the alias at index 1; a wkid absent from the list gives index -1 and get
        // throws.
        if (!systemCoordinatesValues.isEmpty()) {
            int wkid = settingsManager.getMainWkid();
            systemCoordinate.setSummary(
                    systemCoordinatesAliases.get(systemCoordinatesValues.indexOf(String.valueOf(wkid)))
            );
        } else {
            // Without any coordinate system values the whole category is hidden rather than
            // showing an empty choice.
            PreferenceCategory systemCategory = (PreferenceCategory) findPreference(getString(R.string.settings_section_system_coordinate_key));
            if (systemCategory != null) {
                systemCategory.setVisible(false);
            }
        }

        //noinspection ConstantConditions
        if (brandData.getSettings().getDeviceID()) {
            // The device label becomes the entry title; the copy icon matches the listener that
            // copies this title to the clipboard.
            String did = new com.zenvozo.carrymap.controls.core.security.SecurityManager().getDeviceID().getLabel();
            deviceId.setTitle(did);
            deviceId.setIcon(SimpleIconName.img_action_copy.cell());
        }

        showingControlsOnMap.setIcon(DefaultIcons.simple_cell_arrow());
        // The controls dialog reads this map, so it must be filled before the dialog can be
        // opened.
        setupControlsOnMapSwitchIds();
    }

    /**
     * Four controls get switches; put overwrites, so calling this again leaves the same map.
     */
    private void setupControlsOnMapSwitchIds() {
        controlsOnMapSwitchIds.put(ControlType.ZOOM, R.id.zoom_switch);
        controlsOnMapSwitchIds.put(ControlType.ADD_GRAPHIC_NOTE, R.id.graphic_notes_switch);
        controlsOnMapSwitchIds.put(ControlType.FAST_FEATURE, R.id.fast_feature_switch);
        controlsOnMapSwitchIds.put(ControlType.TRACK, R.id.track_switch);
    }

    @Override
    protected void onSetListeners() {

        super.onSetListeners();

        // The circular ruler entry only logs a click event; it is skipped if the key has no
        // preference.
        SwitchPreference circularRulerPreference = (SwitchPreference) findPreference(getString(R.string.settings_circular_ruler_key));
        if (circularRulerPreference != null) {
            circularRulerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CMBasic.logEvent("settings_show_circular_ruler");
                    return true;
                }
            });
        }

        author.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                presentAuthorEditing();
                return false;
            }
        });

        measureUnitsMeters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //noinspection ConstantConditions
                CMBasic.logEvent("settings_measure_units_m_km");
                // This listener is set only on the meters preference, so the second clause always
                // matches and the block runs on every click. A click that just unchecked meters is
                // undone, keeping one unit selected.
                if ((!measureUnitsFeet.getKey().equals(preference.getKey()) && measureUnitsFeet.isChecked()) || measureUnitsMeters.getKey().equals(preference.getKey())) {
                    measureUnitsFeet.setChecked(false);
                    measureUnitsMeters.setChecked(true);
                    measureUnitsFeet.setIcon(null);
                    measureUnitsMeters.setIcon(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED.INSTANCE));
                    // Persists the choice, then shows the area unit list with its stored value,
                    // since area units apply only with meters.
                    settingsManager.setMeasureUnits(MeasureUnits.METERS);
                    measureAreaUnits.setVisible(true);
                    measureAreaUnits.setSummary(settingsManager.getAreaUnits());
                }
                return false;
            }
        });

        measureUnitsFeet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //noinspection ConstantConditions
                CMBasic.logEvent("settings_measure_units_mil_acr");
                // Mirror of the meters listener: every click on feet checks feet, unchecks meters
                // and hides area units.
                if ((!measureUnitsMeters.getKey().equals(preference.getKey()) && measureUnitsMeters.isChecked()) || measureUnitsFeet.getKey().equals(preference.getKey())) {
                    measureUnitsMeters.setChecked(false);
                    measureUnitsFeet.setChecked(true);
                    measureUnitsMeters.setIcon(null);
                    measureUnitsFeet.setIcon(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED.INSTANCE));
                    settingsManager.setMeasureUnits(MeasureUnits.FEET);
                    measureAreaUnits.setVisible(false);
                }
                return false;
            }
        });

        measureAreaUnits.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference listPreference = (ListPreference) preference;

                // Picking the already selected value returns true early without logging or writing
                // to settingsManager.
                String old = String.valueOf(listPreference.getValue());
                String current = String.valueOf(newValue);
                if (old.equals(current)) {
                    return true;
                }
                // The summary shows the raw new value, not the entry label, so the entry values
                // must be readable text.
                listPreference.setSummary(current);

                // Only the hectares string counts as hectares; every other value is stored as the
                // metric unit with useHectares set to false.
                boolean isHectares = getString(R.string.settings_measure_units_hectares).equals(current);
                //noinspection ConstantConditions
                if (isHectares) {
                    CMBasic.logEvent("settings_area_units_ha");
                } else {
                    CMBasic.logEvent("settings_area_units_m_km");
                }
                settingsManager.setUseHectaresAreaUnits(isHectares);
                // Returning true lets ListPreference keep the new value alongside the flag stored
                // in settingsManager.
                return true;
            }
        });

        // Logs when the list is opened; returning true marks the click as handled.
        featureCreationMethods.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //noinspection ConstantConditions
                CMBasic.logEvent("settings_creating_features_method");
                return true;
            }
        });

        featureCreationMethods.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
                ListPreference listPreference = (ListPreference) preference;

                String old = String.valueOf(listPreference.getValue());
                String current = String.valueOf(newValue);
                if (old.equals(current)) {
                    return true;
                }
                listPreference.setSummary(current);

                // Only the straight-line string selects straight lines; any other value is treated
                // as freehand and stored as false.
                boolean isStraightLine = getString(R.string.settings_creating_features_method_straight).equals(current);

                if (isStraightLine) {
                    CMBasic.logEvent("settings_creating_features_straight_line");
                } else {
                    CMBasic.logEvent("settings_creating_features_freehand_line");
                }

                settingsManager.setFeatureCreationStraightLineMethod(isStraightLine);
                return true;
            }
        );

        clearCacheButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showClearCacheDialog();
                return false;
            }
        });

        // Opens a grid of brand marker images; choosing one updates the icon, saves the image's
        // resource name and closes the dialog.
        pushpinIcon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CMBasic.logEvent("settings_icns_pshpn");
                showSymbols(getSymbols(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SymbolModel m = (SymbolModel) parent.getAdapter().getItem(position);
                        pushpinIcon.setIcon(new BitmapDrawable(getResources(), BitmapUtils.getBitmap(m, preference.getContext())));
                        String resourceName = getResources().getResourceName(m.getResId());

                        settingsManager.setPushpinName(resourceName);
                        if (symbolDialog != null) {
                            symbolDialog.dismiss();
                        }
                    }
                });
                return true;
            }

            // Each symbol pairs a marker resource id with its position in the brand list.
            private List<SymbolModel> getSymbols() {
                List<SymbolModel> result = new ArrayList<>();
                List<Integer> markerNames = CMBasic.getBrandData().getMarkerImages().rids;
                for (int i = 0; i < markerNames.size(); i++) {
                    result.add(new SymbolModel(markerNames.get(i), i));
                }

                return result;
            }

        });

        // Same flow as the pushpin picker, but for the location icon set; the saved resource name
        // is read back in onPostFindPreference.
        myLocationIcon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CMBasic.logEvent("settings_icns_lctn");
                showSymbols(getSymbols(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SymbolModel m = (SymbolModel) parent.getAdapter().getItem(position);
                        myLocationIcon.setIcon(new BitmapDrawable(getResources(), BitmapUtils.getBitmap(m, preference.getContext())));

                        settingsManager.setMyLocationIconName(getResources().getResourceName(m.getResId()));
                        if (symbolDialog != null) {
                            symbolDialog.dismiss();
                        }
                    }
                });
                return false;
            }

            private List<SymbolModel> getSymbols() {
                List<SymbolModel> result = new ArrayList<>();
                List<Integer> imageSetRids = CMBasic.getBrandData().getMyLocationIcons().rids;
                for (int i = 0; i < imageSetRids.size(); i++) {
                    int rId = imageSetRids.get(i);
                    result.add(new SymbolModel(rId, i));
                }
                return result;
            }

        });

        cacheMaxSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final ListPreference listPreference = (ListPreference) preference;

                final String currentValue = String.valueOf(listPreference.getValue());
                // The new value is parsed before the equality check, so it must be numeric even
                // when unchanged.
                final long maxSize = Long.parseLong(String.valueOf(newValue));
                if (currentValue.equals(String.valueOf(newValue))) {
                    return true;
                }

                // A nonzero limit is applied at once. Zero first asks whether to clear the cache,
                // because that is the only path that empties it.
                if (maxSize != 0) {
                    setMaxCacheSize(maxSize, listPreference);
                    return true;
                }

                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return true;
                }

                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                        .content(ADE.getString(R.string.settings_clear_cache_dialog))
                        .positiveText(ADE.getString(R.string.yes))
                        .negativeText(ADE.getString(R.string.no))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Clears the cache, then applies the zero limit and logs it.
                                clearCache();
                                setMaxCacheSize(0, listPreference);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Returning true below lets the list store zero before the user
                                // answers, so No writes the previous value back; when the previous
                                // value was already "0" nothing is restored.
                                if (!"0".equals(currentValue)) {
                                    cacheMaxSize.setValue(currentValue);
                                }
                            }
                        });
                builder.show();

                return true;
            }

        });

        systemCoordinate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //noinspection ConstantConditions
                CMBasic.logEvent("settings_projection_coord_system");
                // Opens the coordinate system screen inside SettingsActivity; its result is
                // handled in onActivityResult by SYSTEM_COORDINATE_KEY.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra(SettingsActivity.KEY_INTENT_START_FRAGMENT_CLASS, SystemCoordinateFragment.class);
                startActivityForResult(intent,
                        SYSTEM_COORDINATE_KEY,
                        com.zenvozo.ade.R.anim.act_slide_in_left,
                        com.zenvozo.ade.R.anim.act_slide_out_left
                );
                return true;
            }
        });

        //noinspection ConstantConditions
        if (CMBasic.getBrandData().getSettings().getDeviceID()) {
            deviceId.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Cancels a toast still showing from an earlier tap so repeated copies do not
                    // queue messages.
                    if (toast != null) {
                        toast.cancel();
                    }

                    CMBasic.logEvent("settings_copy_id");
                    if (getActivity() != null) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the title text, which holds the device label set in
                        // onPostFindPreference.
                        ClipData clip = ClipData.newPlainText("Device ID", deviceId.getTitle().toString());

                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }

                    toast = Toast.makeText(getActivity(), R.string.msg_copy_in_clipboard, Toast.LENGTH_LONG);
                    toast.show();
                    return true;
                }
            });
        }

        switchOffScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Applies the keep-screen-on choice to the current activity window at once;
                // returning true lets the switch store the new state.
                Window w = getCastActivity().getWindow();
                boolean value = (boolean) newValue;
                if (value) {
                    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                return true;
            }
        });

        // Only logs; returning true accepts the change so the switch stores it.
        showGPSInfo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CMBasic.logEvent("settings_show_GPS_info");
                return true;
            }
        });

        autoTrackSaving.setOnPreferenceChangeListener((preference, newValue) -> {
                CMBasic.logEvent("settings_creating_track_method");
                // Besides the switch's own stored value, the new state is written to
                // settingsManager.
                settingsManager.setAutoTrackSaving((Boolean) newValue);
                return true;
            }
        );

        showingControlsOnMap.setOnPreferenceClickListener(preference -> {
                showControlsDialog();
                return true;
            }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the settings caption every time this fragment resumes.
        getCastActivity().setTitle(getString(R.string.act_settings_txt_caption));
    }

    /**
     * Each switch writes its setting as soon as it is toggled, so the OK button only closes the
     * dialog.
     */
    private void showControlsDialog() {
        View dialogView = createShowControlsDialogView();

        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.settings_show_controls_on_map_summary))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dlg_btn_ok), null)
                .show();
    }

    private View createShowControlsDialogView() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dlg_settings_show_controls, null);

        // Polygon-by-track is shown only while the track control is on; the TRACK callback below
        // and the setup after the loop keep that in step.
        SwitchCompat polygonTrackSwitch = dialogView.findViewById(R.id.polygon_track_switch);
        boolean isCreatingPolygonByTrack = settingsManager.isCreatingPolygonByTrack();

        for (ControlType type : controlsOnMapSwitchIds.keySet()) {
            // setShowControlSwitch stores the new state first; this callback then logs per
            // control, and for TRACK also shows or hides the polygon switch.
            setShowControlSwitch(dialogView, type, checked -> {
                switch (type) {
                    case ADD_GRAPHIC_NOTE:
                        //noinspection ConstantConditions
                        CMBasic.logEvent("settings_show_create_note_button");
                        break;
                    case TRACK:
                        //noinspection ConstantConditions
                        CMBasic.logEvent("settings_show_track_button");
                        setupPolygonTrackSwitchVisibility(polygonTrackSwitch, checked);
                        break;
                    case FAST_FEATURE:
                        //noinspection ConstantConditions
                        CMBasic.logEvent("settings_show_hot_point_button");
                        break;
                    case ZOOM:
                    default:
                        break;
                }
                // Function1 with a Void result requires returning null.
                return null;
            });
        }

        // The stored state is set before the listener is attached, so opening the dialog neither
        // logs nor writes.
        polygonTrackSwitch.setChecked(isCreatingPolygonByTrack);
        polygonTrackSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            //noinspection ConstantConditions
            CMBasic.logEvent("settings_\u0441reating_polygon_by_track");
            settingsManager.setCreatingPolygonByTrack(isChecked);
        });

        ControlType trackContolType = ControlType.TRACK;
        setupPolygonTrackSwitchVisibility(polygonTrackSwitch, settingsManager.isControlTurnedOn(trackContolType));

        return dialogView;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden switch takes no space in the dialog.
     */
    private void setupPolygonTrackSwitchVisibility(SwitchCompat polygonTrackSwitch, boolean isVisible) {
        if (isVisible) {
            polygonTrackSwitch.setVisibility(View.VISIBLE);
        } else {
            polygonTrackSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Controls without a mapped id are skipped. For mapped ones the switch is checked from stored
     * state before its listener is attached, so only user toggles save and call the callback.
     */
    private void setShowControlSwitch(View dialogView, final ControlType controlType, Function1<Boolean, Void> callback) {
        Integer id = controlsOnMapSwitchIds.get(controlType);
        if (id != null) {
            boolean isControlTurnedOn = settingsManager.isControlTurnedOn(controlType);
            SwitchCompat buttonSwitch = dialogView.findViewById(id);
            buttonSwitch.setChecked(isControlTurnedOn);
            buttonSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                settingsManager.setControlTurnedOn(controlType, isChecked);
                callback.invoke(isChecked);
            });
        }
    }

    /**
     * The limit must be one of the list's entry values; otherwise the index is -1 and reading the
     * label throws. Example: a value at index 2 shows and logs the label at index 2.
     */
    private void setMaxCacheSize(long maxSize, ListPreference listPreference) {

        int selectedItemIndex = listPreference.findIndexOfValue(String.valueOf(maxSize));
        Cache.setMaxSize(maxSize);
        listPreference.setSummary(cacheMaxSizeValues[selectedItemIndex]);

        Bundle bundle = new Bundle();
        bundle.putString("cacheMaxSize", cacheMaxSizeValues[selectedItemIndex].toString());
        CMBasic.logEvent("settings_cache_size", bundle);
    }

    /**
     * Asks before clearing; No just closes the dialog without changes. Nothing is shown when the
     * fragment has no activity.
     */
    private void showClearCacheDialog() {

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        new MaterialDialog.Builder(activity)
                .content(ADE.getString(R.string.settings_clear_cache_dialog))
                .positiveText(ADE.getString(R.string.yes))
                .negativeText(ADE.getString(R.string.no))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        clearCache();
                    }
                }).show();

    }

    /**
     * Shared by the clear button and the zero-limit confirmation; after clearing, the title is
     * reset to 0.00 MB without reading the cache size again.
     */
    private void clearCache() {
        Cache.clearCache();
        //noinspection ConstantConditions
        CMBasic.logEvent("settings_clear_cache");
        DecimalFormat formatter = new DecimalFormat("#0.00");
        String cacheSize = getString(R.string.settings_clear_cache_title) + " (" + formatter.format(0L) + " " + getString(R.string.settings_information_megabyte) + ")";
        clearCacheButton.setTitle(cacheSize);
    }

    /**
     * Parallel lists filled in onPostFindPreference and read in onActivityResult to map the stored
     * wkid back to its alias.
     */
    private List<String> systemCoordinatesAliases;
    private List<String> systemCoordinatesValues;

    /**
     * Shows symbols in a six-column grid with no buttons; the dialog is kept in symbolDialog so
     * the item listener can close it after a choice.
     */
    private void showSymbols(List<SymbolModel> symbols, final AdapterView.OnItemClickListener callback) {

        GridView gridView = new GridView(getContext());

        SymbolAdapter adapter = new SymbolAdapter(getActivity(), R.layout.grid_symbol_item, symbols);

        gridView.setAdapter(adapter);
        gridView.setNumColumns(6);
        gridView.setOnItemClickListener(callback);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(gridView);

        symbolDialog = dialogBuilder.show();
    }

    /**
     * Edits the author name, prefilled with the stored value and limited to 0 to 255 characters.
     * The dialog cannot be cancelled by back or an outside tap and has only a Save button.
     */
    private void presentAuthorEditing() {

        Context context = getContext();
        if (context == null) {
            return;
        }
        new MaterialDialog.Builder(context)
                .title(R.string.header_input_value)
                .inputRange(0, 255)
                .input(null, this.settingsManager.getAuthor(), false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                        // alwaysCallInputCallback makes this run on every edit, so the Save button
                        // tracks validation as the user types.
                        IBrandData.Author.AuthorValidator validator = new IBrandData.Author.AuthorValidator();

                        EditText inputEditText = dialog.getInputEditText();
                        if (inputEditText == null) {
                            return;
                        }
                        String inputString = String.valueOf(inputEditText.getText());
                        Result validateResult = validator.validate(inputString);
                        if (!validateResult.isValid()) {
                            Message message = validateResult.getMessage();
                            //noinspection ConstantConditions
                            inputEditText.setError(message != null ? String.valueOf(message.getDescription()) : getString(R.string.msg_failed_name_author));
                        }
                        // Save is enabled only when the text is valid and at most 255 characters.
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(validateResult.isValid() && inputString.length() <= 255);

                    }
                })
                .inputType(InputType.TYPE_CLASS_TEXT).alwaysCallInputCallback()
                .positiveText(R.string.dlg_btn_save)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText inputEditText = dialog.getInputEditText();
                        if (inputEditText == null) {
                            return;
                        }
                        String authorName = String.valueOf(inputEditText.getText());
                        // The title is read back from settingsManager after saving, so it shows
                        // the value as stored.
                        settingsManager.setAuthor(authorName);
                        author.setTitle(settingsManager.getAuthor());
                    }
                })
                .cancelable(false)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the summary whatever the result code, since the stored wkid may have changed;
        // a wkid not in the values list makes get throw.
        if (requestCode == SYSTEM_COORDINATE_KEY) {
            int wkid = settingsManager.getMainWkid();
            systemCoordinate.setSummary(
                    systemCoordinatesAliases.get(systemCoordinatesValues.indexOf(String.valueOf(wkid)))
            );
        }
    }

    @Override
    public void onDestroyView() {
        // Drops references to these preferences when the view goes away; the other preference
        // fields keep theirs.
        measureUnitsMeters = null;
        measureUnitsFeet = null;
        deviceId = null;
        switchOffScreen = null;
        cascadeVisibilityMode = null;
        super.onDestroyView();
    }
}
