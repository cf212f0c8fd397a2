/*
 * Host screen for the target feature: gives access to the feature view and the map view, holds the
 * pan mode, asks for permissions, reports GPS errors and switches screen modes.
 */
package com.zenvozo.cm_target

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.view.map.MapView

interface ITargetParentView {
    fun showGpsError()
    fun requestLocationPermissions(requestCode: Int)
    val targetFeatureView: ITargetFeatureView?
    val mapView: MapView?
    fun setScreenMode(mode: ITargetPresenter.ScreenMode, isGraphicNote: Boolean)
    var panMode: PanMode
    fun resetPanMode()
    fun removeTargetGraphics()
    fun resetNavigationSymbol()
    fun targetNavigatingStart(point: GeoPoint?)
    /**
     * Gives the caller's block a TargetState so it can change it.
     */
    fun targetViewUpdate(block: (TargetState) -> Unit)
}
