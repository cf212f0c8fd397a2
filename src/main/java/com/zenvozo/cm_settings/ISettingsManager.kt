/*
 * Extends the base settings with measurement options: units data with or without hectares, meters,
 * polygon-by-track creation and GPS info mode.
 */
package com.zenvozo.cm_settings

import com.zenvozo.carrymap.map_measure.MapMeasureContract
import com.zenvozo.cm_settings_basic.ISettings

interface ISettingsManager : ISettings {

    fun getUnitsData(useHectares: Boolean): MapMeasureContract.UnitsData
    fun isMeasureUnitsMeters(): Boolean

    fun useHectaresAreaUnits(): Boolean

    fun isCreatingPolygonByTrack(): Boolean

    fun isGPSInfoModeOn(): Boolean
}
