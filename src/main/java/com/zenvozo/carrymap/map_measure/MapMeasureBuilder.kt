package com.zenvozo.carrymap.map_measure

import android.view.View
import com.zenvozo.carrymap.sdk.view.map.MapView

/**
 * Builds the measuring tool of a map view: the tool button, the mode switcher beside it and the
 * toolbar (found in the map view) that shows the measure. It starts in currentMode, or else the
 * first of visibleModes.
 */
class MapMeasureBuilder(
    private val mapView: MapView,
    private val uiSource: MapMeasureContract.UISource,
    private val uiData: MapMeasureContract.UIData,
    private val visibleModes: List<MapMeasureContract.Mode>,
    private val currentMode: MapMeasureContract.Mode?
) {
    class Result(val view: MapMeasureContract.IView, val button: View)

    /** initialMode, when given, takes the place of currentMode. */
    fun build(eventListener: MapMeasureContract.IEventListener?, initialMode: MapMeasureContract.Mode?): Result {
        val mode = initialMode ?: currentMode ?: visibleModes.first()
        val view = MapMeasureView(mapView, uiSource, uiData, visibleModes, mode, eventListener)
        return Result(view, view.button)
    }
}
