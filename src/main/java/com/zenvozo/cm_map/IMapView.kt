/*
 * Declares what a map screen must offer and extends ITargetParentView. Implementers expose a
 * control set and three nullable collaborators: track input, scene and presenter. They also take
 * commands to fill, show, collapse or hide a detail panel from detection rows, place markers and
 * graphics, manage layers and legend layers, move the camera, open creation screens and dialogs,
 * and start or stop tracking. The interface itself fixes no order of calls.
 */
package com.zenvozo.cm_map

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics
import com.zenvozo.carrymap.track.TrackContract
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_dialog.IView
import com.zenvozo.cm_target.ITargetParentView
import com.zenvozo.cmstandard_creation_info.FeatureCreation

interface IMapView: ITargetParentView {
    val mapViewControls: CMControlSet
    /**
     * Nullable, so callers must check for absence before using track input; the same holds for the
     * scene and presenter below.
     */
    val mapViewTrackInput: TrackContract.ITrackInput?
    val mapViewScene: IMapScene?
    val mapViewPresenter : MapPresenter?

    fun mapViewFillPanelOnShow(detectRow: DetectRow, geoPoint: GeoPoint, isFromSearch:Boolean, center:Boolean)
    /**
     * Takes a whole list of detection rows with one shared point, unlike the single-row variant
     * above.
     */
    fun mapViewFillPanelOnIdentify(detectResult: List<DetectRow>, geoPoint: GeoPoint)
    fun mapViewShowPanel()
    fun mapViewHidePanel()
    fun mapViewPutMarker(id: Int, point: GeoPoint?)
    fun mapViewCollapsePanel()
    fun mapViewHideGraphics()
    fun mapViewShowOnMap(graphics: Graphics)
    fun mapViewRemovePushpinGraphics(graphics: List<Graphics>)
    fun mapViewRemoveMapLayer(mapLayer: MapLayer, needsReinitMessage: Boolean)
    fun mapViewRefreshLayer(mapLayer: MapLayer?)
    fun mapViewAddLegendLayer(legendLayer: LegendLayerImpl)
    fun mapViewAddLegendLayerInProject(legendLayer: LegendLayerImpl): Boolean
    fun mapViewShowMessage(message: String)
    /**
     * Scale and rotation may be null, and each implementation decides how to treat a null.
     */
    fun mapViewZoomToPoint(point: GeoPoint, scale: Double?, rotation: Double?, animated: Boolean, cancelLocationAction: Boolean)
    fun mapViewShowAllObjects(point: GeoPoint)
    fun mapViewPresentCameraCreation()
    fun mapViewPresentFeatureCreation(data: FeatureCreation.InitData, needsDelay: Boolean)
    fun mapViewShowToGPSLocationDialog(message: Message, callback: IView.DialogCallback)
    fun mapViewShowMessageCancelDirectionTracking()
    fun mapViewStartTrack(presentRestrictions: Boolean)
    fun mapViewStopTargetTracking()
    fun mapViewShowSharedCoordinates(geoPoint: GeoPoint, planarScale:Double?)
    fun mapViewSetBottomViewHidden(hidden: Boolean)
    fun mapViewHandleActionItem(item: LineMenuItem)
    fun mapViewPresentGraphicNotesLayer()
    fun mapViewSetAutoSaveMapState()
    fun mapViewSetNavigationSymbol()
}
