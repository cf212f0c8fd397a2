/*
 * Reads and writes app settings in the default SharedPreferences, with every key taken from a
 * string resource. The constructor applies XML defaults and picks measurement units from the
 * device locale's country when none are stored. Hidden controls are kept as one comma-separated
 * string of enum names. Some defaults come from brand data through CMBasic. Setters use apply, so
 * values are visible in memory at once while the disk write happens in the background.
 */
package com.zenvozo.cmstandard_settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.zenvozo.ade.core.manager.Manager;
import com.zenvozo.carrymap.map_measure.MapMeasureContract;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_settings.ISettingsManager;
import com.zenvozo.cm_settings_basic.ISettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingsManager extends Manager implements ISettingsManager {
    private static final String TAG = SettingsManager.class.getCanonicalName();

    public SettingsManager(Context context) {
        super(context);
        // Runs with false so that only missing defaults are filled and stored choices are kept.
        setDefault(false);
    }

    public void setDefault(boolean arg2Agree/*reset default values*/) {
        // In Android's setDefaultValues, false applies the XML defaults only once and true
        // re-reads them; neither overwrites values already stored.
        PreferenceManager.setDefaultValues(getContext(), R.xml.settings_basic, arg2Agree);

        // Units are chosen when none are stored or when asked for. For example, locale country
        // "US" gives FEET and "DE" gives METERS.
        if (getMeasureUnits() == null || arg2Agree) {
            // Country codes are "CA", "US", "GB" and "AU".
            List<String> englishCountriesList = Arrays.asList(Locale.CANADA.getCountry(),
                    Locale.US.getCountry(), Locale.UK.getCountry(), "AU"/*Australia*/);
            String defCountry = Locale.getDefault().getCountry();
            if (englishCountriesList.contains(defCountry)) {
                setMeasureUnits(MeasureUnits.FEET);
            } else {
                setMeasureUnits(MeasureUnits.METERS);
            }
        }

    }

    @Override
    public String getAuthor() {
        // Yields an empty string when the brand author setting is null or reading it throws;
        // otherwise the stored author, or empty when never set. The brand value is only
        // null-checked, never returned.
        String username = "";
        try {
            Object left = CMBasic.getBrandData().getSettings().getAuthor();
            if (left == null) {
                String username2 = "";
                return username2;
            }
        } catch (Exception e) {
            return username;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String preference = getString(R.string.settings_author_key);
        username = preferences.getString(preference, "");
        return username;
    }

    public void setAuthor(String name) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(getString(R.string.settings_author_key), name).apply();
    }

    @Override
    public boolean isDebugMode() {
        // Same result as isDebugModeOn, which other code can call without the interface.
        return isDebugModeOn();
    }

    public boolean isDebugModeOn() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_debug_mode_key), false);
    }

    public void setDebugMode(boolean debugModeOn) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean(getString(R.string.settings_debug_mode_key), debugModeOn);
        edit.apply();
    }

    @Override
    public boolean isKeepScreenOn() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_device_blocking_title_key), false);
    }

    public boolean isCascadeModeOn() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_cascade_mode_key), false);
    }

    public boolean isLocationAccuracyModeOn() {
        // Defaults to true when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_location_accuracy_mode_key), true);
    }

    @Override
    public boolean isGPSInfoModeOn() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_gps_info_mode_key), true);
    }

    @Override
    public long getCacheSize() {
        // Stored as text; "100000000" is used when absent, and a non-numeric stored value makes
        // parseLong throw NumberFormatException.
        return Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getString(R.string.settings_max_size_cache_key), "100000000"));
    }

    public boolean needsLocationFiltering() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String locationFilteringKey = getString(R.string.settings_location_filtering_key_2);
        // Returns false when the key was never written.
        if (defaultSharedPreferences.contains(locationFilteringKey)) {
            return defaultSharedPreferences.getBoolean(locationFilteringKey, false);
        }
        return false;
    }

    public boolean isAutoTrackSaving() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String autoSavingKey = getString(R.string.settings_auto_track_saving_key);
        // Defaults to true when the key was never written.
        return defaultSharedPreferences.getBoolean(autoSavingKey, true);
    }

    public void setAutoTrackSaving(boolean on) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean(getString(R.string.settings_auto_track_saving_key), on);
        edit.apply();
    }

    @Override
    public boolean isCreatingPolygonByTrack() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_polygon_by_track_key), false);
    }

    public void setCreatingPolygonByTrack(boolean onInclusive) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean(getString(R.string.settings_polygon_by_track_key), onInclusive);
        edit.apply();
    }

    public void setControlTurnedOn(ControlType type, boolean turnedOn) {
        Context context = getContext();
        ArrayList<String> invisibleControls = getHiddenControlsNames();
        // A control counts as on when its name is not in the hidden list; when the wanted state
        // already holds, nothing is written.
        if (turnedOn == (!invisibleControls.contains(type.name()))) {
            return;
        }
        // Example: with hidden "A,B", turning B on stores "A", and turning C off instead stores
        // "A,B,C".
        if (turnedOn) {
            invisibleControls.remove(type.name());
        } else {
            invisibleControls.add(type.name());
        }
        String value = String.join(",", invisibleControls);

        String preference = getString(R.string.settings_hidden_controls_key);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString(preference, value);
        edit.apply();
    }

    public boolean isControlTurnedOn(ControlType type) {
        return !getHiddenControlsNames().contains(type.name());
    }

    private ArrayList<String> getHiddenControlsNames() {
        String hiddenControlsStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getString(R.string.settings_hidden_controls_key), "");
        // Splitting "" gives one empty element, so removing empty strings turns an empty
        // preference into an empty list; "A,,B" becomes A and B.
        ArrayList<String> hiddenControlsList = new ArrayList<>(Arrays.asList(hiddenControlsStr.split(",")));
        hiddenControlsList.removeAll(Collections.singleton(""));

        return hiddenControlsList;
    }

    public boolean isShowCircularRuler() { //whether or not to show circular ruler
        // The brand data's default visibility is used only when the user never set this
        // preference.
        boolean isShow = CMBasic.getBrandData().getSettings().getCircularRuler().getDefaultVisible();
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_circular_ruler_key), isShow);
    }

    public boolean isFadeScaleBar() {
        // Inverted: the stored flag defaults to true, which means the scale bar is not faded.
        return !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_scale_bar_key), true);
    }

    @Nullable
    public MeasureUnits getMeasureUnits() {
        Context context = getContext();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String unitsKey = getString(R.string.settings_measure_units_key);
        String unitSymbol = defaultSharedPreferences.getString(unitsKey, "");
        // An absent or empty value gives null, while a non-empty value that matches no constant
        // makes find throw.
        if (!unitSymbol.isEmpty()) {
            return MeasureUnits.find(context, unitSymbol);
        }
        return null;
    }

    public void setMeasureUnits(@NonNull MeasureUnits units) {
        Context context = getContext();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();

        // Stores the resolved key text, which is exactly what MeasureUnits.find compares against
        // later.
        edit.putString(getString(R.string.settings_measure_units_key), units.getKey(context));
        edit.apply();
    }

    @Override
    public boolean useHectaresAreaUnits() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_measure_area_units_use_hectares), false);
    }

    public String getAreaUnits() {
        // Returns a display label for the chosen area units, not a key.
        if (useHectaresAreaUnits()) {
            return getString(R.string.settings_measure_units_hectares);
        }
        return getString(R.string.settings_measure_units_square_meters_kilometers);
    }

    public void setUseHectaresAreaUnits(Boolean useHectaresAreaUnits) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean(getString(R.string.settings_measure_area_units_use_hectares), useHectaresAreaUnits);
        edit.apply();
    }

    public Boolean useStraightLineMethod() {
        // Defaults to true when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.settings_creation_features_method_use_straight_line), true);
    }

    public String getFeatureCreationMethod() {
        if (useStraightLineMethod()) {
            return getString(R.string.settings_creating_features_method_straight);
        }
        return getString(R.string.settings_creating_features_method_freehand);
    }

    public void setFeatureCreationStraightLineMethod(boolean useStraightLineMethod) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean(getString(R.string.settings_creation_features_method_use_straight_line), useStraightLineMethod);
        edit.apply();
    }

    public void setPushpinName(String name) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = getString(R.string.settings_section_pushpin_key);
        defaultSharedPreferences.edit().putString(key, name)
                .apply();
    }

    public String getPushpinName() {
        String section = getString(R.string.settings_section_pushpin_key);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return defaultSharedPreferences.getString(section, "");
    }

    public void setMyLocationIconName(String name) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();

        edit.putString(getString(R.string.settings_section_my_location_key), name);
        edit.apply();
    }

    public String getMyLocationIconName() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return defaultSharedPreferences.getString(getString(R.string.settings_section_my_location_key), "");
    }

    public void setMainWkid(@IntRange(from = 0) int wkid) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putInt(getString(R.string.settings_section_wkid_key), wkid);
        edit.apply();
    }

    @IntRange(from = 0)
    public int getMainWkid() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Returns 0 when no WKID was ever stored.
        return defaultSharedPreferences.getInt(getString(R.string.settings_section_wkid_key), 0);
    }

    @Override
    public boolean isMeasureUnitsMeters() {
        // Also false when no units are stored.
        return getMeasureUnits() == MeasureUnits.METERS;
    }

    @Nullable
    @Override
    public MapMeasureContract.UnitsData getUnitsData(boolean isHectares) {
        MeasureUnits units = getMeasureUnits();

        // Falls back to METERS units when nothing is stored.
        if (units == null) {
            return MeasureUnits.METERS.unitsData(isHectares);
        } else {
            return units.unitsData(isHectares);
        }
    }

    @Override
    public ISettings.CoordinatesSystem getCoordinatesSystem() {
        // Both the coordinate system and migration are delegated to UtilsKt helpers that receive
        // this manager.
        return UtilsKt.coordinatesSystemImpl(this);
    }

    @Override
    public void migrate() {
        UtilsKt.migrateImpl(this);
    }
}
