/*
 * Extension functions on SettingsManager for settings migration, the selected coordinate system
 * and the location marker symbol. migrateImpl reads the old zoom-buttons boolean from the default
 * shared preferences and removes it. A stored false becomes the ZOOM control being turned off. It
 * also resets the main WKID to 0 when the coordinate-system values array is empty.
 * coordinatesSystemImpl pairs the stored WKID with a display alias looked up in parallel string
 * arrays.
 */
package com.zenvozo.cmstandard_settings

import androidx.preference.PreferenceManager
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.display.PictureMarkerSymbol
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_settings_basic.ISettings

internal fun SettingsManager.migrateImpl() {

    val zoomButtonsKey = ADE.getString(R.string.settings_zoom_buttons_key)

    // migrate hidden zoom buttons from settings
    val prefs = PreferenceManager.getDefaultSharedPreferences(SDK.getContext())

    // Defaults to true, so an absent key leaves the zoom control as it is.
    val showZoomButtonsKey = prefs.getBoolean(zoomButtonsKey, true)

    val editor = prefs.edit()

    // Remove old setting from shared preferences
    editor.remove(zoomButtonsKey).apply()

    if (!showZoomButtonsKey) {
        // turn off zoom buttons control
        setControlTurnedOn(ControlType.ZOOM, false)
    }

    // This is the same values array that getCoordinateAlias searches, so an empty one could never
    // yield an alias.
    val entries = context.resources.getStringArray(R.array.system_coordinates_entries_values)
    if (entries.isEmpty()) {

        // no coordinate systems available, reset the selected one
        setMainWkid(0)
    }
}

internal fun SettingsManager.coordinatesSystemImpl(): ISettings.CoordinatesSystem {

    val selected = this.mainWkid

    return ISettings.CoordinatesSystem(selected, getCoordinateAlias(selected))
}

/**
 * Builds the marker from the brand's location icon set, picking the bitmap by the stored icon
 * name.
 */
fun SettingsManager.getLocationSymbol(): Symbol {
        val icons = CMBasic.brandData.myLocationIcons

        val bitmap = icons.getBitmap(this.myLocationIconName)
        return PictureMarkerSymbol(bitmap, 6.0)
    }

private fun SettingsManager.getCoordinateAlias(wkid: Int): String {

    // WKID 0 means nothing selected and gets an empty alias without reading resources.
    if (wkid == 0) {
        return ""
    }

    val entries = context.resources.getStringArray(R.array.system_coordinates_entries)
    val entryValues = context.resources.getStringArray(R.array.system_coordinates_entries_values)

    // entries and entryValues are parallel arrays, so the value matched at index i returns the
    // title at the same index. For example, a wkid found at index 2 returns the third title.
    entryValues.forEachIndexed { index, value ->
        val item = Integer.valueOf(value)
        if (item != null && item == wkid) {
            val title = entries[index]

            return title
        }
    }

    return ""
}
