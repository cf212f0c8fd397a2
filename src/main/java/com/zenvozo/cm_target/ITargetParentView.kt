package com.zenvozo.cm_target

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.view.map.MapView

/**
 * Implemented by the host screen, which supplies the feature view and map view and owns the pan
 * and screen modes.
 */
internal interface ITargetParentView {
    fun showGpsError()
    fun requestLocationPermissions(requestCode: Int)
    fun getTargetFeatureView(): ITargetFeatureView
    fun getMapView(): MapView
    fun setScreenMode(mode: ITargetPresenter.ScreenMode, isGraphicNote: Boolean)
    fun setPanMode(panMode: PanMode)
    fun getPanMode(): PanMode
    fun resetPanMode()
    fun removeTargetGraphics()
    fun resetNavigationSymbol()
    fun targetNavigatingStart(point: GeoPoint?)
    fun targetViewUpdate(block: (TargetState) -> Unit)
}
