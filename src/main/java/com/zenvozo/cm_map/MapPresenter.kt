/*
 * Drives the map screen: it turns app notifications, map taps and long presses, marker clicks, GPS
 * actions and track results into calls on the view interface, the map controls and the feature
 * redactor. Creating a feature or a saving a track first finds a GeoPackage layer through
 * getGpkgMapLayer, then opens the creation form or saves at once when every required field already
 * has a value. Two maps keyed by Graphics link the graphics shown on the map to search-result rows
 * and to graphic notes, so that later clicks can find what was tapped. A feature redactor must be
 * supplied through setFeatureRedactor, because handle does nothing while it is null and the
 * drawing calls then have no effect. The companion object works out the camera used to zoom to a
 * feature and keeps its scale inside a layer's scale range.
 */
package com.zenvozo.cm_map

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.util.TypedValue

import androidx.core.graphics.drawable.toBitmap

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.message.Message
import com.zenvozo.broadcast.ACTION_INVALIDATE
import com.zenvozo.broadcast.Notification
import com.zenvozo.camera.domain.DEMediaResult
import com.zenvozo.carrymap.controls.LayerLoader
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.debuglog.DebugLog
import com.zenvozo.carrymap.gps.provider.ILocationProvider
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.display.LineSymbolEx
import com.zenvozo.carrymap.sdk.display.PictureMarkerSymbol
import com.zenvozo.carrymap.sdk.display.SimpleFillSymbol
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.Geometry.Type.EMPTY
import com.zenvozo.carrymap.sdk.geometry.Geometry.Type.MULTIPOINT
import com.zenvozo.carrymap.sdk.geometry.Geometry.Type.POINT
import com.zenvozo.carrymap.sdk.geometry.Geometry.Type.POLYGON
import com.zenvozo.carrymap.sdk.geometry.Geometry.Type.POLYLINE
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics
import com.zenvozo.carrymap.sdk.map.renderer.LocationRenderer
import com.zenvozo.carrymap.sdk.map.service.ClusterFeature
import com.zenvozo.carrymap.sdk.map.touch.TouchEvent
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.track.entity.TrackType
import com.zenvozo.carrymap.track.repository.TrackGeometryRepository
import com.zenvozo.cm_attachments.AttachmentsStorageProvider
import com.zenvozo.cm_attachments.SaveAttachmentsInteractor
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.CameraInput
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_basic.ScaleRange
import com.zenvozo.cm_basic.SelectLayerTask
import com.zenvozo.cm_draw.DrawingType
import com.zenvozo.cm_draw.FeatureRedactor
import com.zenvozo.cm_geodatabase.LayerManager
import com.zenvozo.cm_icons.IconSize
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_icons.SimpleIconName
import com.zenvozo.cm_identify.IdentifyInteractor
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_row.fields
import com.zenvozo.cm_search.SearchFeaturesTask
import com.zenvozo.cm_search.SearchGroup
import com.zenvozo.cm_target.ITargetPresenter
import com.zenvozo.cm_target.PanMode
import com.zenvozo.cm_track_journal.TrackJournalUtils
import com.zenvozo.cmstandard_creation_info.FeatureCreation
import com.zenvozo.cmstandard_project_session.IProjectRepository
import com.zenvozo.cmstandard_project_session.ProjectSavingState
import com.zenvozo.cmstandard_project_session.projectRepoGetLastCreationLayer
import com.zenvozo.cmstandard_project_session.projectRepoUpdateLastCreationLayer
import com.zenvozo.cmstandard_settings.SettingsManager
import com.zenvozo.graphic_notes.GraphicNote
import com.zenvozo.graphic_notes.GraphicNoteLayer
import com.zenvozo.threading.BackgroundThread
import com.zenvozo.threading.MainThread

import java.util.Calendar
import java.util.HashMap

import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Presenter for the map screen and the receiver of identify results through
 * IdentifyInteractor.Callback. The view may be null, so every call on it is null-safe; the derived
 * properties below read through it each time and are null whenever it is.
 */
class MapPresenter(internal val view: IMapView?, val targetPresenter: ITargetPresenter) :
    IdentifyInteractor.Callback {

    /**
     * Supplied from outside by setFeatureRedactor. While it is null, handle returns at once and
     * every editing step below does nothing.
     */
    private var featureRedactor: FeatureRedactor? = null
    /**
     * identify passes tap points to it; the results arrive in onIdentifyLoaded.
     */
    var identifyInteractor: IdentifyInteractor? = null
    /**
     * Finds a legend layer by uid in invalidateSelectedLayer and selects a map layer for drawing
     * in the ACTION_START_DRAW case.
     */
    var selectLayerTask: SelectLayerTask? = null
    /**
     * The search that is running now; showFeatures cancels it before it starts a new one.
     */
    private var searchFeaturesTask: SearchFeaturesTask? = null
    /**
     * Search-result graphics mapped to the detected row each one shows. onMarkerClicked looks up
     * the row here to fill the panel. showFeatures and onMarkersClear empty it, and
     * onMarkerRemoved drops single entries.
     */
    private val markers = HashMap<Graphics, DetectRow>()
    /**
     * Holds the dashed frame and the delete pushpin that onMapViewLongClick draws around a graphic
     * note. Both keys map to the same note feature, so a click on either graphic leads back to
     * that note.
     */
    private val graphicNoteMarkers = HashMap<Graphics, GraphicNote.Feature>()
    /**
     * Read from the view on each access, never cached, so it follows any change of view controls.
     */
    val controls: CMControlSet?
        get() = view?.mapViewControls

    val mapView: MapView?
        get() = view?.mapView

    val projectRepo: IProjectRepository?
        get() = view?.mapViewScene?.mapSceneProjectRepo

    /**
     * Null when the map view's context is not a BasicActivity; AppReview receives it as it is.
     */
    val activity: BasicActivity<*>?
        get() = mapView?.context as? BasicActivity<*>

    /**
     * Uid of the legend layer that is being drawn into. startDraw sets it, and undoFeature and
     * onBackPressed clear it. invalidateSelectedLayer refreshes the layer it names.
     */
    internal var selectedLegendLayerUid: String? = null

    /**
     * Refreshes the selected layer again when the screen comes back.
     */
    fun resume() {
        invalidateSelectedLayer()
    }

    /**
     * The task resolves the uid, which may be null, to a legend layer. If it finds one, that
     * layer's map layer is redrawn; if it finds none, nothing happens.
     */
    private fun invalidateSelectedLayer() {
        selectLayerTask?.execute(
            selectedLegendLayerUid,
            object : SelectLayerTask.Callback {
                override fun onLegendLayerFound(legendLayer: LegendLayerImpl) {
                    view?.mapViewRefreshLayer(legendLayer.mapLayer)
                }

                override fun onLegendLayerNotFound() {}
            },
        )
    }

    /**
     * Handles one notification, dispatched by its type. The early return means no notification is
     * handled before a feature redactor is set, even those that never use it. Inside the cases,
     * each "?: return" on a null payload ends the whole call without any message.
     */
    fun handle(notification: Notification<*>, mapState: MapState?) {
        val featureRedactor = this.featureRedactor ?: return
        val mapView: MapView? = mapView

        when (notification) {
            is com.zenvozo.cm_menu.Notifications.MENU_DID_REMOVE_LAYER -> {
                view?.mapViewHidePanel()
            }

            is com.zenvozo.cm_menu.Notifications.MENU_DID_DELETE_LAYER -> {
                view?.mapViewHidePanel()
            }

            is com.zenvozo.cm_menu.Notifications.GRAPHIC_NOTES_DID_SHOW -> {
                view?.mapViewRemovePushpinGraphics(graphicNoteMarkers.keys.toList())
            }

            is com.zenvozo.cm_menu.Notifications.TRACK_JOURNAL_DID_FINISH -> {
                view?.panMode = PanMode.NOTHING
                // Turning off panning first stops the camera from following the location while the
                // journal track is being added.
                addTrackFromJournal(notification.info ?: return, mapState)
            }

            is com.zenvozo.cm_feature_info.Notifications.ACTION_ZOOM -> {
                // Zooming needs both the map view and its state. The camera comes from
                // createMapCamera and is applied animated, and then the panel is collapsed so the
                // feature is visible.
                val mapView = mapView ?: return
                val mapState = mapState ?: return
                view?.panMode = PanMode.NOTHING
                val input = notification.info.cameraInput ?: return
                mapView.setMapCamera(createMapCamera(input, mapState), true)
                view?.mapViewCollapsePanel()
            }

            is com.zenvozo.cm_feature_info.Notifications.ACTION_SHOW_ALL_OBJECTS -> {
                view?.mapViewShowAllObjects(notification.info ?: return)
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.ACTION_START_DRAW -> {
                val storeRow = notification.info.storeRow ?: return
                // Hides any graphics and switches the controls into edit mode for this row. The
                // row's layer is selected for drawing only when it is already loaded; selection
                // goes through HandleSelectLayerCallback, which receives the row, this presenter
                // and the redactor.
                view?.mapViewHideGraphics()
                controls?.changeEditMode(storeRow)
                val detectable = storeRow.getDetectable()
                if (detectable?.isLoad == true) {
                    selectLayerTask?.execute(
                        detectable as MapLayer,
                        HandleSelectLayerCallback(storeRow, this, featureRedactor),
                    )
                }
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.ACTION_STOP_DRAW -> {
                // With a row, onStopEditFeature checks it and saves it. Without one, undoFeature
                // throws away the edit, clears the stored attachments and forgets the selected
                // layer uid.
                notification.info.storeRow?.also(::onStopEditFeature) ?: undoFeature()
            }

            is ACTION_INVALIDATE -> {
                val layer = notification.info.layer as? MapLayer ?: return
                mapView?.invalidate(layer)
            }

            is com.zenvozo.cm_feature_info.Notifications.FIELD_VALUE_DID_CHANGE -> {
                featureRedactor.invalidateEditingLayer()
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.ACTION_IDENTIFY -> {
                // Identify requests are ignored when there are no controls or when identifying is
                // turned off.
                if (controls?.isIdentifiable != true) {
                    return
                }
                identify(notification.info.data, mapState)
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.ACTION_PUT_MARKER -> {
                view?.mapViewPutMarker(CMMap.MARKER_INFO_ID, notification.info)
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.ACTION_ADD_TARGET_FEATURE -> {
                // The target point is set even when it is null, which clears it, but the panel is
                // hidden only when there is a point.
                controls?.adjustCamera(0f)
                view?.targetFeatureView?.setTargetPoint(notification.info.data)
                if (notification.info.data != null) {
                    view?.mapViewHidePanel()
                }
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.ACTION_ADD_POINT_BY_GPS -> {
                // Both the location provider and the renderer are required; if either one is
                // missing the request is dropped.
                val provider: ILocationProvider =
                    view?.mapView?.getLocationManager()?.getLocationProvider() ?: return
                val renderer: LocationRenderer =
                    mapView?.getLocationManager()?.getLocationRenderer() ?: return
                onAddPushpinByGps(provider, renderer, mapState)
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.ACTION_CLEAR_GEOMETRY -> {
                // The drawing type is read from settings before the geometry type is checked.
                // Point geometries always reset as straight lines, lines and polygons reset with
                // the current setting, and other types are left as they are.
                val type = getCurrentDrawingType()
                when (featureRedactor.getStoreRow()?.geometryType) {
                    POINT, MULTIPOINT -> featureRedactor.resetGeometry(DrawingType.STRAIGHT_LINE)
                    POLYLINE, POLYGON -> featureRedactor.resetGeometry(type)
                    else -> {}
                }
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.LAYER_DID_CHANGE -> {
                // Restarts creation on the same store row once the layer has changed, if a row is
                // being edited.
                val storeRow = featureRedactor.getStoreRow()
                if (storeRow != null) {
                    featureRedactor.continueCreation(storeRow)
                }
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.POINT_BY_XY_DID_SELECT -> {
                // Places the point in the redactor. When a map state is given, it also animates
                // the camera to the point and keeps the current planar scale.
                featureRedactor.setPoint(notification.info)
                if (mapState != null) {
                    view?.mapView?.run {
                        setMapCamera(
                            MapCamera(
                                notification.info,
                                mapState.getPlanarScale(),
                                MapCamera.ScaleType.PLANAR,
                            ).animate(),
                            true,
                        )
                    }
                }
            }

            is com.zenvozo.cmstandard_feature_info.Notifications.ADD_OBJECT_HERE -> {
                // Offers point, line and polygon creation at the given location. Only the point
                // item gets the info cast to GeoPoint, and that cast throws if the info is not
                // one.
                view?.mapViewCollapsePanel()
                controls?.presentAddFeatureMenu(
                    listOf(
                        AddFeatureItem.Point(notification.info as GeoPoint),
                        AddFeatureItem.Line(notification.info),
                        AddFeatureItem.Polygon(notification.info),
                    ),
                )
            }

            is com.zenvozo.graphic_notes.Notifications.GRAPHIC_NOTES_DID_START -> {
                // Notes are drawn in full-screen mode with no panel. When drawing finishes,
                // standard mode and the default button icon come back, and the notes layer is
                // shown only if a note was created.
                view?.setScreenMode(ITargetPresenter.ScreenMode.FULL_MODE, true)
                view?.mapViewHidePanel()
            }
            is com.zenvozo.graphic_notes.Notifications.GRAPHIC_NOTES_DID_FINISH -> {
                controls?.setAddGraphicNoteButtonImage(MapIconName.img_map_graphic_notes.map_button(IconStyle.CONTROL))
                view?.setScreenMode(ITargetPresenter.ScreenMode.STANDART_MODE, true)
                if (notification.info.didCreate) {
                    view?.mapViewPresentGraphicNotesLayer()
                }
            }

            is com.zenvozo.cm_search.Notifications.ACTION_CLEAR_SEARCH_RESULTS -> {
                // Clearing is skipped while target tracking is running. Otherwise the search
                // control appears again and the search markers are taken off the map.
                if (targetPresenter.isTargetStarted()) {
                    return
                }
                controls?.updateSearchVisibility(true)
                view?.mapViewRemovePushpinGraphics(markers.keys.toList())
            }

            is com.zenvozo.cm_search.Notifications.ACTION_SHOW_SEARCH_FEATURES -> {
                showFeatures(
                    notification.info?.query,
                    notification.info?.searchResult,
                )
            }

            is Notifications.ACTION_DELETE_TARGET_FEATURE -> {
                // Stops tracking, clears the target point and tells AppReview that moving to the
                // target has stopped.
                view?.mapViewStopTargetTracking()
                view?.targetFeatureView?.setTargetPoint(null)
                AppReview.onStopMovingToTargetEvent(activity)
            }

            is Notifications.LINE_MENU_DID_CLICK -> {
                // Handles a menu item by its type. A track item becomes a polygon track when its
                // geometry is POLYGON and a line track for any other type. Item types not listed
                // here go to the view.
                when (val info = notification.info) {
                    is AddFeatureItem -> onAddFeatureMenuItemClick(info)
                    is GraphicNoteMenuItem -> {
                        val image = info.buttonImage
                        controls?.setAddGraphicNoteButtonImage(image)
                        controls?.graphicNoteFragment?.graphicNoteViewPresent(info.type)
                    }

                    is TrackItem -> {
                        val trackType =
                            if (info.getGeometryType() == POLYGON) {
                                TrackType.POLYGON
                            } else {
                                TrackType.LINE
                            }
                        view?.mapViewTrackInput?.onChooseTrackType(trackType)
                    }
                    else -> {
                        view?.mapViewHandleActionItem(info)
                    }
                }
            }

            is Notifications.EDITING_DID_CANCEL -> {
                // Cancel and success both put back the default add-feature icon and hide the
                // bottom view. Only success records the layer as the last creation layer, and
                // getGpkgMapLayer tries that layer first next time.
                controls?.setAddFeatureButtonImage(MapIconName.img_map_add_feature.map_button(IconStyle.CONTROL))
                view?.mapViewSetBottomViewHidden(true)
            }

            is Notifications.EDITING_DID_SUCCESS -> {
                val layer = notification.info
                projectRepo?.projectRepoUpdateLastCreationLayer(layer)
                controls?.setAddFeatureButtonImage(MapIconName.img_map_add_feature.map_button(IconStyle.CONTROL))
                view?.mapViewSetBottomViewHidden(true)
            }
        }
    }

    /**
     * Until this is called with a non-null redactor, handle ignores every notification.
     */
    fun setFeatureRedactor(measureManager: FeatureRedactor?) {
        this.featureRedactor = measureManager
    }

    /**
     * The application is cast to Context, so the cast throws if it is not one. The storage input
     * comes from TrackJournalUtils.
     */
    fun getTrackGeometryRepository(application: CMBasic.Application<*, *>): TrackGeometryRepository {
        return TrackGeometryRepository(
            application as Context,
            TrackJournalUtils.getStorageInput(application),
            true,
        )
    }

    /**
     * Handles a click on a map graphic. The delete pushpin of a graphic note is recognised by its
     * id; it deletes the note, removes every note graphic and refreshes the first graphic-note
     * layer. Any other click opens the panel unless measuring or finishing a track is active. The
     * panel is filled only when the graphic is a search marker, with the row's label point in the
     * storage's spatial reference when a storage is given.
     */
    fun onMarkerClicked(
        graphics: Graphics?,
        mapViewStorage: MapViewStorage?,
        activeModes: Set<Mode>,
    ) {
        if (graphics?.getId() == CMMap.MARKER_GRAPHIC_NOTE_DELETE_ID) {
            val feature = graphicNoteMarkers[graphics] ?: return
            feature.delete()
            view?.mapViewRemovePushpinGraphics(graphicNoteMarkers.keys.toList())
            val layer =
                view?.mapView?.getLayers()
                    ?.firstOrNull { it is GraphicNoteLayer } as? GraphicNoteLayer
            layer ?: return
            view?.mapViewRefreshLayer(layer)
            CMBasic.logEvent("delete_note")
            return
        }

        val row = markers[graphics]
        if (view != null &&
            !activeModes.contains(Mode.MEASURE) &&
            !activeModes.contains(Mode.FINISH_TRACK)
        ) {
            view.mapViewShowPanel()
            if (row != null) {
                val point =
                    if (mapViewStorage != null) {
                        row.getLabelPoint(mapViewStorage.spatialReference)
                    } else {
                        row.getLabelPoint()
                    }
                view.mapViewFillPanelOnShow(
                    row,
                    point,
                    true,
                    true,
                )
            }
        }
    }

    /**
     * Drops the row link of a graphic that was removed from the map elsewhere.
     */
    fun onMarkerRemoved(graphics: Graphics?) {
        markers.remove(graphics)
    }

    fun onMarkersClear() {
        markers.clear()
    }

    /**
     * False when there is no redactor; otherwise the redactor decides.
     */
    fun isDrawerStarted(): Boolean {
        return featureRedactor != null && featureRedactor!!.isDrawerStarted()
    }

    /**
     * Stored attachments are cleared first so that no earlier files are attached to the track. If
     * every required field already has a value, the track is saved at once and a message is shown;
     * otherwise the creation form opens for the user to fill it in.
     */
    fun presentAddFastTrack(storeRow: StoreRow) {
        AttachmentsStorageProvider().clearStorage()
        if (isNecessaryFieldsFilled(storeRow)) {
            featureRedactor?.startEdit(storeRow)
            featureRedactor?.saveFeature(storeRow)
            view?.mapViewShowMessage(ADE.getString(R.string.autosave_track_final_message))
            AppReview.onSaveTrackEvent(activity)
        } else {
            presentAddTrackFeature(storeRow)
        }
    }

    /**
     * Builds a fast-feature row named FastFeatureTitle and gets a start point, which is the GPS
     * point or the map position. With every required field filled it saves a one-point feature
     * straight away, but does nothing when there is no start point. If fields are missing, the
     * normal creation form opens with that start point.
     */
    private fun presentAddFastFeature(gpkgLayer: GPKGMapLayer) {
        val data =
            StoreRow.InitData.WithGeometryType.FastFeature(
                gpkgLayer,
            )
        val storeRow = StoreRow(data)
        storeRow.setDefaultName(FastFeatureTitle)
        AttachmentsStorageProvider().clearStorage()
        val addFeatureItem = AddFeatureItem.Point(null)
        val startPoint = startPointForCreation(addFeatureItem.geometryType)
        if (isNecessaryFieldsFilled(storeRow)) {
            if (startPoint != null) {
                addFastFeature(storeRow, startPoint)
                view?.mapViewShowMessage(ADE.getString(R.string.fast_feature_final_message))
                AppReview.onCreateFastFeatureEvent(activity)
            }
        } else {
            presentAddFeature(addFeatureItem, storeRow, startPoint)
        }
    }

    /**
     * Starts creating a feature from a menu item in the given layer, which may be null. Points
     * always use the straight-line path, with the item's own point or startPointForCreation. Lines
     * and polygons follow the straight-line setting; startPointForCreation gives null for them, so
     * they start with the item's point or with no point. The freehand path never takes a start
     * point.
     */
    private fun presentAddFeature(
        addFeatureItem: AddFeatureItem,
        gpkgLayer: GPKGMapLayer?,
    ) {
        val data =
            StoreRow.InitData.WithGeometryType.Default(
                addFeatureItem.geometryType,
                gpkgLayer,
            )
        val storeRow = StoreRow(data)
        AttachmentsStorageProvider().clearStorage()
        val useStraightLineMethod =
            SettingsManager(ADE.getContext()).useStraightLineMethod()
        when (addFeatureItem.geometryType) {
            POINT, MULTIPOINT, EMPTY ->
                presentAddFeature(
                    addFeatureItem,
                    storeRow,
                    addFeatureItem.geoPoint
                        ?: startPointForCreation(addFeatureItem.geometryType),
                )
            POLYLINE, POLYGON -> {
                if (useStraightLineMethod!!) {
                    presentAddFeature(
                        addFeatureItem,
                        storeRow,
                        addFeatureItem.geoPoint
                            ?: startPointForCreation(addFeatureItem.geometryType),
                    )
                } else {
                    presentAddFreehandFeature(addFeatureItem, storeRow)
                }
            }
            else -> {}
        }
    }

    /**
     * Maps the straight-line setting to a drawing type: true gives STRAIGHT_LINE and false gives
     * FREEHAND.
     */
    private fun getCurrentDrawingType(): DrawingType {
        val useStraightLineMethod = SettingsManager(ADE.getContext()).useStraightLineMethod()
        val type = if (useStraightLineMethod!!) DrawingType.STRAIGHT_LINE else DrawingType.FREEHAND
        return type
    }

    /**
     * Only POINT gets a start point. The GPS point is used when its screen position lies inside
     * the device rectangle, and the map then zooms to it. If it is off screen or missing, the map
     * state's position is used instead. Any exception yields null.
     */
    private fun startPointForCreation(geometryType: Geometry.Type): GeoPoint? {
        if (geometryType != POINT) return null
        try {
            val mapState = mapView?.getMapState() ?: return null

            var startPoint = getGpsPoint()
            val optionPoint = mapState.getPosition()

            val point1 = mapState.deviceRect
            if (startPoint != null) {
                val point = mapState.mapToDevice(startPoint)
                if (point1.contains(point.x.toInt(), point.y.toInt())) {
                    view?.mapViewZoomToPoint(startPoint, null, null, false, true)
                } else {
                    startPoint = optionPoint
                }
            } else {
                startPoint = optionPoint
            }

            return startPoint
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * Prefers the location the renderer has drawn and falls back to the provider's last result.
     * The location is taken as WGS84 and projected into the map's spatial reference. The result is
     * null when there is no map view, state, spatial reference or location, or when an exception
     * is thrown.
     */
    private fun getGpsPoint(): GeoPoint? {
        mapView ?: return null
        val mapState: MapState = mapView?.mapStateOrNull ?: return null
        val spatialReference = mapState.getSpatialReference() ?: return null
        try {
            var location = mapView?.getLocationManager().let {
                it?.getLocationRenderer()?.getRenderedLocation()?.location
            }

            if (location == null) {
                try {
                    location =
                        mapView?.getLocationManager()?.getLocationProvider()?.result?.location
                } catch (e: Exception) {
                }
            }
            var ptLoc: GeoPoint? = null
            if (location != null) {
                ptLoc =
                    GeoPoint(
                        location,
                        SpatialReference.wgs84(),
                    ).castToProjection(spatialReference)
            }
            return ptLoc
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Editing must start before setPoint and saveFeature, so that the redactor holds this row. The
     * row's initial geometry is a single point in the row's own spatial reference.
     */
    private fun addFastFeature(
        storeRow: StoreRow,
        startPoint: GeoPoint,
    ) {
        featureRedactor?.startEdit(storeRow)
        val geometry =
            Geometry(
                storeRow.geometryType,
                true,
                false,
                storeRow.getSpatialReference(),
            )
        geometry.addPoint(startPoint)
        storeRow.initialGeometry = geometry
        featureRedactor?.setPoint(startPoint)
        featureRedactor?.saveFeature(storeRow)
    }

    /**
     * Freehand creation opens the form and starts editing in FREEHAND mode with no first point;
     * the user draws the geometry.
     */
    private fun presentAddFreehandFeature(
        addFeatureItem: AddFeatureItem,
        storeRow: StoreRow,
    ) {
        showAddFeatureView(
            addFeatureItem,
            storeRow,
            FeatureCreation.DrawingType.FREEHAND,
        )
        featureRedactor?.startEdit(storeRow, DrawingType.FREEHAND)
    }

    /**
     * Opens the straight-line form and starts editing. When a start point is given, it becomes the
     * row's initial one-point geometry and the redactor's first point.
     */
    internal fun presentAddFeature(
        addFeatureItem: AddFeatureItem,
        storeRow: StoreRow,
        startPoint: GeoPoint?,
    ) {
        showAddFeatureView(
            addFeatureItem,
            storeRow,
            FeatureCreation.DrawingType.STRAIGHT_LINE,
        )
        featureRedactor?.startEdit(storeRow)
        startPoint ?: return
        val geometry =
            Geometry(
                storeRow.geometryType,
                true,
                false,
                storeRow.getSpatialReference(),
            )
        geometry.addPoint(startPoint)
        storeRow.initialGeometry = geometry
        featureRedactor?.setPoint(startPoint)
    }

    /**
     * Shows the item's icon on the add-feature button and opens the creation form in the INFO
     * state with the chosen drawing method.
     */
    private fun showAddFeatureView(
        addFeatureItem: AddFeatureItem,
        storeRow: StoreRow,
        method: FeatureCreation.DrawingType,
    ) {
        val view = view ?: return
        controls?.setAddFeatureButtonImage(addFeatureItem.buttonImage)
        val data =
            FeatureCreation.InitData(storeRow, FeatureCreation.UIState.INFO, method)
        view.mapViewPresentFeatureCreation(data, false)
    }

    /**
     * Uses only the first captured item. A location taken from the photo replaces the GPS or map
     * start point, keeps the photo's altitude as z and moves the map there. Without a photo
     * location a message is shown and the earlier start point stays. The layer may only be the
     * last-used layer or the default point layer; no other layer is searched and no new one is
     * created.
     */
    fun onCameraFeatureCreation(result: DEMediaResult.Success) {
        val view = view ?: return
        val item = result.items.firstOrNull() ?: return
        val type = Geometry.Type.POINT
        var startPoint = startPointForCreation(type)
        item.location?.also {
            val point = GeoPoint(it.longitude, it.latitude, SpatialReference.wgs84())
                .apply { z = it.altitude }
            startPoint = point
            view.mapViewZoomToPoint(point, null, null, false, true)
        } ?: run {
            view.mapViewShowMessage(ADE.getString(R.string.feature_creation_camera_none_location))
        }
        AttachmentsStorageProvider().clearStorage()
        getGpkgMapLayer(
            type,
            isTrack = false,
            isAnyLayerAllowed = false,
            isCreateNewLayerAllowed = false,
            CameraFeatureCreationAction(type, item, this, initialPoint = startPoint),
        )
    }

    /**
     * Allows any point layer, and a new one, so that a fast feature nearly always gets a layer.
     * The optional callback receives true and null on success, or false and a hint message when no
     * layer was found.
     */
    fun onAddFastFeatureControlClick(onResult: ((Boolean, String?) -> Unit)? = null) {
        CMBasic.logEvent("create_hot_point")
        getGpkgMapLayer(POINT, false, true, true) { layer ->
            if (layer == null) {
                view?.mapViewShowMessage(ADE.getString(R.string.msg_failed_create_object))
                onResult?.invoke(false, ADE.getString(R.string.feature_creation_choose_layer))
            } else {
                presentAddFastFeature(layer)
                onResult?.invoke(true, null)
            }
        }
    }

    /**
     * Logs an event for the item type. A camera item opens camera creation; any other item finds a
     * layer for its geometry type and starts creation there, even when that layer is null.
     */
    private fun onAddFeatureMenuItemClick(item: AddFeatureItem) {
        when {
            (item is AddFeatureItem.Point) -> {
                CMBasic.logEvent("create_pushpin")
            }
            (item is AddFeatureItem.Line) -> {
                CMBasic.logEvent("create_line")
            }
            (item is AddFeatureItem.Polygon) -> {
                CMBasic.logEvent("create_polygon")
            }
            (item is AddFeatureItem.Camera) -> {
                CMBasic.logEvent("create_point_by_photo")
            }
        }

        if (item is AddFeatureItem.Camera) {
            view?.mapViewPresentCameraCreation()
        } else {
            getGpkgMapLayer(item.geometryType) { layer ->
                presentAddFeature(item, layer)
            }
        }
    }

    /**
     * Description of the form used for the layer, filled with the GeoPackage file name, or an
     * empty name when there is no file.
     */
    private fun getLegendLayerDesc(source: GpkgSource): String {
        return ADE.getString(
            R.string.txt_layer_belongs_to_gpkg,
            source.getFile()?.getName().orEmpty(),
        )
    }

    /**
     * Ignored while a feature is being edited or when the location or spatial reference is
     * missing. The layer lookup does not fall back to any layer or to a new one.
     */
    fun onTargetFeatureButtonClicked(
        currentLocation: Location?,
        spatialReference: SpatialReference?,
    ) {
        val featureRedactor = featureRedactor ?: return
        if (featureRedactor.isEditMode()) return
        currentLocation ?: return
        spatialReference ?: return
        val geometry = GeoPoint(currentLocation, spatialReference).toGeometry()
        val type = geometry.getType()
        getGpkgMapLayer(
            type,
            false,
            false,
            false,
            TargetFeatureCreationAction(geometry, this, featureRedactor),
        )
    }

    /**
     * Remembers the layer uid so that invalidateSelectedLayer can refresh it later. A loaded layer
     * starts drawing at once. Otherwise the layer is added to the legend and drawing starts when
     * LayerLoader reports it loaded, and that callback asserts the loaded layer is non-null.
     */
    fun startDraw(legendLayer: LegendLayerImpl, featureCreationData: FeatureCreation.InitData) {
        DebugLog.v("startDraw")
        DebugLog.loginInFile("startDraw")
        val mapLayer = legendLayer.mapLayer ?: return
        selectedLegendLayerUid = legendLayer.source.getUid()

        if (mapLayer.isLoad) {
            startDrawImpl(mapLayer, featureCreationData)
            return
        }

        view?.mapViewAddLegendLayer(legendLayer)
        val disposeHelper = DisposeHelper()
        val layerLoader = LayerLoader(disposeHelper)
        layerLoader.waitLoad(mapLayer) { startDrawImpl(it!!, featureCreationData) }
    }

    /**
     * Only GeoPackage layers are handled here; for any other kind the call stops. The row is bound
     * to the layer before continueCreation so that the redactor edits in that layer; then the form
     * opens, the layer is redrawn and the project is saved. In full-screen mode the target view's
     * add-feature control is turned off.
     */
    private fun startDrawImpl(mapLayer: MapLayer, featureCreationData: FeatureCreation.InitData) {
        val view = view ?: return

        val layer = mapLayer as? GPKGMapLayer
        if (layer == null) {
            // ToDo тут разбираемся с другими видами слоев
            return
        }
        featureCreationData.storeRow.setEditableLayer(layer)
        featureRedactor?.continueCreation(featureCreationData.storeRow)
        view.mapViewPresentFeatureCreation(featureCreationData, true)
        view.mapViewRefreshLayer(mapLayer)
        projectRepo?.projectRepoSave(ProjectSavingState.Creatable.AFTER_ADD_SOURSE())

        if (targetPresenter.getScreenMode() == ITargetPresenter.ScreenMode.FULL_MODE) {
            view.targetFeatureView?.setAddFeature(false)
        }
    }

    fun onCreateTrack() {
        targetPresenter.onTrackStateDidChange(true)
    }

    /**
     * The completion holds the map state, so once saving has found the layer it can work with the
     * track's scale range and geometry.
     */
    fun addTrackFromJournal(output: StorageOutput, mapState: MapState?) {
        val completion = AddTrackFromJournalCallback(mapState, presenter = this)
        saveTrack(output, isAutoTrackSaving = false, true, completion)
    }

    /**
     * Logs a polygon or line stop event. The auto-save setting decides both whether any layer may
     * be used and whether a new layer may be created.
     */
    fun onTrackDidFinish(output: StorageOutput) {
        if (output.type == POLYGON) {
            CMBasic.logEvent("main_window_click_gpspolygon_stop")
        } else {
            CMBasic.logEvent("main_window_click_gpstrack_stop")
        }
        val isAutoTrackSaving = SettingsManager(ADE.getContext()).isAutoTrackSaving()
        saveTrack(output, isAutoTrackSaving, false, null)
    }

    /**
     * Finds a track layer, so the default lookup uses isTrack = true, and hands the rest to
     * SaveTrackAction with the output, the journal flag, the completion and the auto-save flag.
     */
    private fun saveTrack(
        storageOutput: StorageOutput,
        isAutoTrackSaving: Boolean,
        isFromJournal: Boolean,
        completion: ((ScaleRange, Geometry) -> Unit)?,
    ) {
        getGpkgMapLayer(
            storageOutput.type,
            true,
            isAutoTrackSaving,
            isAutoTrackSaving,
            SaveTrackAction(storageOutput, this, isFromJournal, completion, isAutoTrackSaving),
        )
    }

    /**
     * Clears stored attachments, starts editing the row and opens the creation form in the INFO
     * state.
     */
    fun presentAddTrackFeature(storeRow: StoreRow) {
        AttachmentsStorageProvider().clearStorage()
        featureRedactor?.startEdit(storeRow)
        val data =
            FeatureCreation.InitData(
                storeRow,
                FeatureCreation.UIState.INFO,
            )
        view?.mapViewPresentFeatureCreation(data, true)
    }

    /**
     * Builds a track row from the geometry and its dates; the finish date may be null. The default
     * name comes from the geometry and the start date. Setting shouldHintUser to false turns off
     * the row's user hints.
     */
    fun getTrackStoreRow(
        gpkgLayer: GPKGMapLayer?,
        geometry: Geometry,
        isTrackFromJournal: Boolean,
        startingDate: Calendar,
        finishingDate: Calendar?,
    ): StoreRow {
        val data =
            StoreRow.InitData.WithGeometry.ForTrack(
                geometry,
                gpkgLayer,
                isTrackFromJournal,
                startingDate,
                finishingDate,
            )
        val storeRow = StoreRow(data)
        storeRow.setDefaultName(TrackStoreRowTitle(geometry, startingDate))
        storeRow.initialGeometry = geometry
        storeRow.shouldHintUser = false
        return storeRow
    }

    /**
     * Tries layers in this order: the project's last creation layer for the type, the default
     * layer, then any layer of the type if allowed, then a new layer if allowed. A remembered
     * layer calls completion at once on the caller's thread. Every other path runs the lookup on a
     * background thread and delivers the result on the main thread after the layer has loaded.
     * When nothing is found completion gets null, and after an exception it gets whatever was
     * found before it.
     */
    private fun getGpkgMapLayer(
        geometryType: Geometry.Type,
        isTrack: Boolean = false,
        isAnyLayerAllowed: Boolean = false,
        isCreateNewLayerAllowed: Boolean = false,
        completion: (GPKGMapLayer?) -> Unit,
    ) {
        val layer =
            projectRepo?.let {
                it.projectRepoGetLastCreationLayer(
                    geometryType,
                    view?.mapView,
                )
            }
        if (layer != null) {
            completion(layer)
            return
        }

        val backgroundThread = BackgroundThread.getInstance()
        val mainThread = MainThread.getInstance()
        backgroundThread.post {
            var gpkgLayer: GPKGMapLayer? = null
            try {
                gpkgLayer = LayerManager.getDefaultGpkgMapLayer(geometryType, isTrack)

                gpkgLayer
                    ?: run {
                        if (isAnyLayerAllowed) {
                            gpkgLayer = LayerManager.getAnyGpkgMapLayer(geometryType)
                        }
                    }

                gpkgLayer
                    ?: run {
                        if (isCreateNewLayerAllowed) {
                            gpkgLayer = LayerManager.createNewGpkgMapLayer(geometryType, isTrack)
                        }
                    }

                val defLayer = gpkgLayer
                defLayer?.let { loadMapLayer(it, geometryType, completion) }
                    ?: mainThread.post { completion(null) }
            } catch (e: Exception) {
                e.printStackTrace()
                mainThread.post { completion(gpkgLayer) }
            }
        }
    }

    /**
     * Waits until the layer has loaded, then on the main thread describes it as a GeoPackage
     * source, sets its title and description, and adds it to the project. It is added to the
     * legend only when the view reports it was added to the project. The layer is redrawn and the
     * project saved before completion runs; completion gets null if the loaded layer is not a
     * GeoPackage layer.
     */
    private fun loadMapLayer(
        mapLayer: GPKGMapLayer,
        geometryType: Geometry.Type,
        completion: (GPKGMapLayer?) -> Unit,
    ) {
        val disposeHelper = DisposeHelper()
        val layerLoader = LayerLoader(disposeHelper)

        layerLoader.waitLoad(mapLayer) { loadedLayer ->
            MainThread.getInstance().post {
                val gpkgLayer = loadedLayer as? GPKGMapLayer
                val file = gpkgLayer?.getFile()
                val source = FileSource(SourceImpl(file?.absolutePath, "gpkg"))

                val layerName = gpkgLayer?.getFeatureClass()?.getName()
                val layerDesc: GpkgSource =
                    GpkgSource(
                        source,
                        layerName,
                        "gpkg_layer",
                        geometryType,
                    )

                val title = gpkgLayer?.name.orEmpty()
                val desc = getLegendLayerDesc(layerDesc)
                gpkgLayer?.titleObservable?.accept(title, true)
                gpkgLayer?.descriptionObservable?.accept(desc, true)

                val legendLayer = LegendLayerImpl(layerDesc, gpkgLayer, title, desc)
                val isAdded = view?.mapViewAddLegendLayerInProject(legendLayer) == true
                if (isAdded) {
                    view?.mapViewAddLegendLayer(legendLayer)
                }
                view?.mapViewRefreshLayer(gpkgLayer)
                projectRepo?.projectRepoSave(ProjectSavingState.Creatable.AFTER_ADD_SOURSE())
                completion(gpkgLayer)
            }
        }
    }

    /**
     * The view shows the shared point, together with its planar scale when one is known.
     */
    fun identifySharedCoordinates(geoPoint: GeoPoint, planarScale: Double?) {
        view?.mapViewShowSharedCoordinates(geoPoint, planarScale)
    }

    /**
     * Every tap first removes the graphic-note frame and pushpin. Only single-finger taps go on,
     * and only while identifying is enabled; panning is turned off unless the screen is in full
     * mode. The tap snaps to GPS when it lies within 3 mm of screen distance: at 420 dpi that is
     * about 50 px, which deviceToMapMeasure then turns into map units. Without a map state the
     * allowed distance is 0, so there is no snap unless the tap lands exactly on the GPS point.
     */
    fun onMapViewClick(event: TouchEvent, mapState: MapState?) {
        view?.mapViewRemovePushpinGraphics(graphicNoteMarkers.keys.toList())
        if (event.getPointerCount() != 1) {
            return
        }
        val controls = controls ?: return
        if (!controls.isIdentifiable) {
            return
        }
        if (targetPresenter.getScreenMode() != ITargetPresenter.ScreenMode.FULL_MODE) {
            view?.panMode = PanMode.NOTHING
        }
        val mapPt = event.getPointer(0).mapPoint()
        // A tap close enough to the GPS position identifies at the GPS position
        val point =
            if (mapPt?.getSpatialReference() == null || mapPt.getSpatialReference().isUnknown) {
                mapPt
            } else {
                getGpsPoint()?.let { gpsPoint ->
                    val geometry =
                        Geometry(
                            POINT,
                            true,
                            false,
                            mapPt?.getSpatialReference(),
                        )
                    geometry.addPoint(mapPt!!)
                    val accuracy =
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_MM,
                            3f,
                            ADE.getContext().resources.displayMetrics,
                        )
                    val allowedDistance = mapState?.deviceToMapMeasure(accuracy) ?: 0.0
                    if (TopologicalOperator.geodesicDistance(gpsPoint, geometry) <= allowedDistance) {
                        gpsPoint
                    } else {
                        mapPt
                    }
                } ?: mapPt
            }
        identify(point, mapState)
    }

    /**
     * A long press on a graphic note draws a dashed, transparent frame around the note, padded by
     * 50.8 divided by the map resolution, and puts a delete pushpin on the frame. For example, a
     * resolution of 2 pads every side by 25.4 map units. The corners run min/min, max/min,
     * max/max, min/max, so the pushpin sits on the top-right corner. The call stops without
     * drawing when there is no map state, notes layer, tap point, note or spatial reference.
     */
    fun onMapViewLongClick(event: TouchEvent, mapState: MapState?) {
        mapState ?: return
        val graphicNoteLayer =
            view?.mapView?.getLayers()?.firstOrNull { it is GraphicNoteLayer } as? GraphicNoteLayer
                ?: return
        val clickPoint = event.getPointer(0).mapPoint() ?: return
        val feature = graphicNoteLayer.identifyNote(clickPoint, mapState, null) ?: return

        val sr = mapState.getSpatialReference() ?: return
        val geometry = Geometry(POLYGON, false, false, sr)
        val pixelSize = 50.8 / mapState.getResolution()
        val envelope = feature.extent
        val points =
            arrayOf(
                GeoPoint(
                    envelope.getXMin() - pixelSize,
                    envelope.getYMin() - pixelSize,
                    sr,
                ),
                GeoPoint(
                    envelope.getXMax() + pixelSize,
                    envelope.getYMin() - pixelSize,
                    sr,
                ),
                GeoPoint(
                    envelope.getXMax() + pixelSize,
                    envelope.getYMax() + pixelSize,
                    sr,
                ),
                GeoPoint(
                    envelope.getXMin() - pixelSize,
                    envelope.getYMax() + pixelSize,
                    sr,
                ),
            )
        points.toList().forEach { geometry.addPoint(it) }
        geometry.close()

        val color = Color.TRANSPARENT
        val symbol =
            SimpleLineSymbol(
                SimpleLineSymbol.Style.DASH,
                Color.BLACK,
                1.0,
                LineSymbolEx.JoinType.ROUND,
            )
        val fillSymbol =
            SimpleFillSymbol(
                SimpleFillSymbol.Style.SOLID,
                color,
            )
        fillSymbol.setOutlineSymbol(symbol)
        // The frame polygon and the delete pushpin use fixed ids. onMarkerClicked recognises the
        // pushpin only by MARKER_GRAPHIC_NOTE_DELETE_ID, so these ids must stay in step with that check.
        val polygon =
            Graphics(
                CMMap.MARKER_GRAPHIC_NOTE_BORDER_ID,
                geometry,
                fillSymbol,
            )
        val bitmap = SimpleIconName.img_action_delete.map_button_from_simple().toBitmap()
        val pictureSymbol = PictureMarkerSymbol(bitmap)
        val pictureMarkerSize = IconSize.MAP_BUTTON.mm
        pictureSymbol.setIgnoreRotation(false)
        // Moves the icon half of its size off the corner point.
        pictureSymbol.setYOffset(-1.0 / 2)
        pictureSymbol.setSize(pictureMarkerSize)
        val pushpinGeometry =
            Geometry(
                POINT,
                false,
                false,
                sr,
            )
        pushpinGeometry.addPoint(points[2])
        val pushpin =
            Graphics(
                CMMap.MARKER_GRAPHIC_NOTE_DELETE_ID,
                pushpinGeometry,
                pictureSymbol,
            )
        pushpin.setClickable(true)
        graphicNoteMarkers[polygon] = feature
        graphicNoteMarkers[pushpin] = feature
        view?.mapViewShowOnMap(polygon)
        view?.mapViewShowOnMap(pushpin)
    }

    /**
     * A null point is ignored. Any edit in progress is discarded before identifying, so the panel
     * does not show stale edit state.
     */
    private fun identify(
        geoPoint: GeoPoint?,
        mapState: MapState?,
    ) {
        geoPoint ?: return
        undoFeature()
        identifyInteractor?.execute(geoPoint, mapState)
    }

    /**
     * A cluster result zooms the camera to the cluster's extent instead of listing rows; otherwise
     * the panel opens with the rows found at the point.
     */
    override fun onIdentifyLoaded(
        geoPoint: GeoPoint,
        rows: List<DetectRow>,
        clusterFeature: ClusterFeature?,
    ) {
        clusterFeature?.also { cluster ->
            view?.mapView?.setMapCamera(MapCamera(cluster.extent).animate(), true)
        } ?: run {
            view?.mapViewShowPanel()
            view?.mapViewFillPanelOnIdentify(rows, geoPoint)
        }
    }

    /**
     * Resets all editing state: the redactor's feature, the stored attachments and the selected
     * layer uid.
     */
    private fun undoFeature() {
        featureRedactor?.undoFeature()
        AttachmentsStorageProvider().clearStorage()
        selectedLegendLayerUid = null
    }

    /**
     * Checks run in order: edit mode, geometry, chosen layer, required fields. The first one that
     * fails shows its message and the feature is not saved. After saving, the panel is hidden and
     * an AppReview event is sent for the row's mode; other modes send no event.
     */
    private fun onStopEditFeature(storeRow: StoreRow) {

        val featureRedactor = this.featureRedactor ?: return
        val view = this.view ?: return
        if (!featureRedactor.isEditMode()) return

        if (!featureRedactor.checkGeometry(storeRow.geometryType)) {
            view.mapViewShowMessage(ADE.getString(R.string.msg_cant_save_geometry))
            return
        }
        if (storeRow.getEditableLayer() == null) {
            view.mapViewShowMessage(ADE.getString(R.string.feature_creation_choose_layer))
            return
        }

        if (!isNecessaryFieldsFilled(storeRow)) {
            view.mapViewShowMessage(ADE.getString(R.string.msg_cant_save_fields))
            return
        }

        if (targetPresenter.getScreenMode() == ITargetPresenter.ScreenMode.FULL_MODE) {
            view.targetFeatureView?.setAddFeature(true)
        }
        featureRedactor.saveFeature(storeRow)
        view.mapViewHidePanel()
        when (storeRow.mode) {
            StoreRow.Mode.CREATE_TRACK ->
                AppReview.onSaveTrackEvent(
                    activity,
                )
            StoreRow.Mode.CREATE_TRACK_FROM_JOURNAL ->
                AppReview.onSaveTrackFromJournalEvent(
                    activity,
                )
            StoreRow.Mode.CREATE_FEATURE, StoreRow.Mode.CREATE_FROM_TARGET_MODE ->
                AppReview.onCreateFeatureEvent(
                    activity,
                )
            StoreRow.Mode.EDIT_FEATURE ->
                AppReview.onSaveEditedFeatureEvent(
                    activity,
                )
            else -> {}
        }
    }

    /**
     * Commits the row on a new thread so that the main thread does not wait for storage. The layer
     * to refresh is the map layer with the same source as the row's layer, or the row's own layer
     * when none matches or the lookup throws. Temporary attachments are added only when the row
     * has a feature class, and the refresh is posted to the main thread in both cases.
     */
    fun onSaveFeature(storeRow: StoreRow) {
        if (targetPresenter.getScreenMode() == ITargetPresenter.ScreenMode.FULL_MODE) {
            view?.targetFeatureView?.setAddFeature(true)
        }
        view?.mapViewHidePanel()
        Thread {
                storeRow.commit()
                val featureClass = storeRow.getFeatureClass()
                val layer =
                    try {
                        mapView?.getLayers()?.firstOrNull {
                            it.source ==
                                storeRow.getDetectable()?.source
                        } ?: storeRow.getDetectable()
                    } catch (e: Exception) {
                        null
                    } ?: storeRow.getDetectable()

                if (featureClass == null) {
                    MainThread.getInstance().post { view?.mapViewRefreshLayer(layer) }
                    return@Thread
                }
                SaveAttachmentsInteractor.addTempAttaches(featureClass, storeRow.getOid())
                MainThread.getInstance().post { view?.mapViewRefreshLayer(layer) }
            }
            .start()
    }

    /**
     * A field is required when it is not nullable and is visible; it counts as empty when its
     * value is null or prints as an empty string. A hidden, non-nullable empty field therefore
     * does not block saving. A row with no fields passes.
     */
    private fun isNecessaryFieldsFilled(storeRow: StoreRow): Boolean {
        val fields = storeRow.fields
        fields.forEach {
            val value = storeRow.getValue(it.getField())
            if (!it.getField()
                    .isNullable && it.getField().isVisible && (value == null || value.toString() == "")
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Closing the panel refreshes the selected layer, removes graphics and discards an edit that
     * is still open. In full mode the target view's add-feature control comes back.
     */
    fun onPanelHidden(isLandscape: Boolean) {
        invalidateSelectedLayer()
        view?.mapViewHideGraphics()
        if (featureRedactor?.isEditMode() == true) {
            featureRedactor?.undoFeature()
        }
        if (targetPresenter.getScreenMode() == ITargetPresenter.ScreenMode.FULL_MODE) {
            view?.targetFeatureView?.setAddFeature(true)
        }
    }

    /**
     * Forgets the selected layer and discards the current edit. Attachments are not cleared here,
     * unlike in undoFeature.
     */
    fun onBackPressed() {
        this.selectedLegendLayerUid = null
        featureRedactor?.undoFeature()
    }

    /**
     * With GPS on, the action gets the rendered or the last provider location and goes on only if
     * checkBeforeAlert returns true; then the extent check decides whether a confirmation dialog
     * is needed. With no location nothing happens. With GPS off the view shows a GPS error when
     * permission is granted, or otherwise asks for location permission with request code 234.
     */
    private fun validateLocationBeforeAction(
        provider: ILocationProvider,
        renderer: LocationRenderer,
        action: ILocationAction,
    ) {
        fun handleGpsMode() {
            prepareLocation(provider, renderer)?.let {
                if (action.checkBeforeAlert()) {
                    handleGoToLocationAction(
                        it,
                        LocationActionCall(
                            action,
                            it,
                        ),
                    )
                }
            }
        }

        if (provider.isGPSEnabled) {
            handleGpsMode()
        } else if (provider.getPermissionsGranted(false)) {
            view?.showGpsError()
        } else {
            view?.requestLocationPermissions(234)
        }
    }

    /**
     * Works only while a feature is being edited. The GPS location becomes a WGS84 point in the
     * redactor, the view's mapViewStartTrack is called with true, and the camera animates to the
     * point at the current planar scale when a map state is given.
     */
    fun onAddPushpinByGps(locationProvider: ILocationProvider, locationRenderer: LocationRenderer, mapState: MapState?) {
        validateLocationBeforeAction(
            locationProvider,
            locationRenderer,
            object : ILocationAction {
                override fun checkBeforeAlert(): Boolean {
                    return featureRedactor?.isEditMode() == true
                }

                override fun call(location: Location) {
                    view ?: return
                    val geoPoint = GeoPoint(location, SpatialReference.wgs84())
                    featureRedactor?.setPoint(geoPoint)
                    view.mapViewStartTrack(true)
                    if (mapState != null) {
                        mapView?.setMapCamera(
                            MapCamera(
                                geoPoint,
                                mapState.getPlanarScale(),
                                MapCamera.ScaleType.PLANAR,
                            ).animate(),
                            true,
                        )
                    }
                }
            },
        )
    }

    /**
     * The caller's callback runs only after the location checks pass, either right away or after
     * the user confirms the dialog.
     */
    fun onGoToLocation(
        locationProvider: ILocationProvider,
        locationRenderer: LocationRenderer,
        onAcceptGoToLocation: () -> Unit,
    ) {
        validateLocationBeforeAction(locationProvider, locationRenderer, GoToLocationAction(onAcceptGoToLocation))
    }

    /**
     * Inside the combined layer extent the action runs at once; outside it, the user is asked to
     * confirm first.
     */
    private fun handleGoToLocationAction(
        location: Location,
        acceptAction: () -> Unit,
    ) {
        val geoPoint = GeoPoint(location, SpatialReference.wgs84())
        if (isExtentContainsLocation(geoPoint)) {
            acceptAction()
        } else {
            showGoToLocationAlertDialog(AcceptGoToLocationAction(acceptAction))
        }
    }

    /**
     * Prefers the location the renderer has drawn and falls back to the provider's last result;
     * either can be null.
     */
    private fun prepareLocation(
        provider: ILocationProvider,
        renderer: LocationRenderer,
    ): Location? {
        val renderedLocation = renderer.getRenderedLocation()?.location
        if (renderedLocation != null) {
            return renderedLocation
        }
        return provider.result?.location
    }

    /**
     * Gives true when there are no layers or no loaded layers to build an extent from, so that the
     * dialog appears only for a real extent that misses the point.
     */
    private fun isExtentContainsLocation(geoPoint: GeoPoint): Boolean {
        var isContains = true
        val layers = view?.mapView?.getLayers()
        if (layers != null && layers.isNotEmpty()) {
            getFullExtent(layers)?.also { isContains = it.contains(geoPoint) }
        }
        return isContains
    }

    private fun showGoToLocationAlertDialog(acceptAction: () -> Unit) {
        view?.mapViewShowToGPSLocationDialog(
            Message(R.string.msg_location_out_of_extent_alert, ""),
            GoToLocationDialogCallback(acceptAction),
        )
    }

    /**
     * Unites the full extents of all loaded layers in the spatial reference of the first layer
     * after sorting with FullExtentComparator. Example: extents x 0..10, y 0..5 and x 5..20, y
     * -3..4 give x 0..20, y -3..5. A layer whose extent throws IllegalArgumentException when
     * projected is left out. Null when no layer is loaded.
     */
    private fun getFullExtent(mapLayers: List<MapLayer>): Envelope? {
        var fullExtent: Envelope? = null
        val loadedLayers = mapLayers.filter { it.isLoad }
        val sortedLayers = loadedLayers.sortedWith(FullExtentComparator())
        if (sortedLayers.isNotEmpty()) {
            val sr = sortedLayers[0].spatialReference
            var left = sortedLayers[0].fullExtent.xMin
            var down = sortedLayers[0].fullExtent.yMin
            var right = sortedLayers[0].fullExtent.xMax
            var top = sortedLayers[0].fullExtent.yMax

            loadedLayers.forEach {
                try {
                    val extent =
                        it.fullExtent.castToProjection(sr)
                    left = min(left, extent.xMin)
                    down = min(down, extent.yMin)
                    right = max(right, extent.xMax)
                    top = max(top, extent.yMax)
                } catch (e: IllegalArgumentException) {
                } // когда проекции не совпадают
            }
            fullExtent =
                Envelope(
                    GeoPoint(left, down, sr),
                    GeoPoint(right, top, sr),
                    sr,
                )
        }
        return fullExtent
    }

    /**
     * Removing the layer that the open edit writes into also discards that edit and hides the
     * panel.
     */
    fun onRemoveLayer(mapLayer: MapLayer, needsReinitMessage: Boolean) {
        view?.mapViewRemoveMapLayer(mapLayer, needsReinitMessage)
        featureRedactor?.getStoreRow()?.getEditableLayer()?.also {
            if (mapLayer == it) {
                undoFeature()
                view?.mapViewHidePanel()
            }
        }
    }

    /**
     * Each call cancels the earlier search and takes its markers off the map. Null groups only
     * clear the map. Otherwise the marker map is emptied and a new task adds each result graphic
     * to the map and links it to its row; the task is expected to pass non-null graphics and rows.
     */
    fun showFeatures(
        searchQuery: String?,
        searchGroups: List<SearchGroup>?,
    ) {
        searchFeaturesTask?.cancel()
        view?.mapViewRemovePushpinGraphics(markers.keys.toList())
        controls?.updateSearchVisibility(true)

        if (searchGroups == null) {
            return
        }

        markers.clear()

        val task = SearchFeaturesTask()
        searchFeaturesTask = task

        task.execute(searchGroups) { graphics, row ->
            view?.mapViewShowOnMap(graphics!!)
            markers[graphics!!] = row!!
        }
    }

    /**
     * The navigation symbol is set only in standard screen mode.
     */
    fun onLocationManagerStarted() {
        if (targetPresenter.getScreenMode() == ITargetPresenter.ScreenMode.STANDART_MODE) {
            view?.mapViewSetNavigationSymbol()
        }
    }

    fun onCloseButtonClicked() {
        view?.mapViewShowMessageCancelDirectionTracking()
    }

    fun onUndoDrawFeature() {

    }

    /**
     * Location step used by validateLocationBeforeAction: checkBeforeAlert decides whether the
     * flow goes on, and call receives the location that was found.
     */
    internal interface ILocationAction {
        fun checkBeforeAlert(): Boolean

        fun call(location: Location)
    }

    companion object {

        /**
         * Builds an animated camera that shows the input geometry. For lines, polygons and
         * multipoints the scale is fitted to the extent. Example: an extent of 100 by 50 at scale
         * 1000, in bounds of 500 by 400, gives max(200, 125) / 0.4 = 500 and uses the label point.
         * Points and empty geometry use MapState's optimal scale and the extent centre. Rotation
         * is kept and the scale is clamped to the input's scale range.
         */
        @JvmStatic
        fun createMapCamera(input: CameraInput, mapState: MapState): MapCamera {
            val geometry = input.geometry
            val bounds = mapState.getFittedBounds()
            val scale = mapState.getPlanarScale()
            val rotation = mapState.getRotation()
            val geom = geometry.castToProjection(bounds.spatialReference)
            val extent = geom.getExtent()
            val centerPoint: GeoPoint
            val nextScale: Double
            when (geom.getType()) {
                POLYLINE, POLYGON, MULTIPOINT -> {
                    centerPoint = TopologicalOperator.findLabelPoint(geom)
                    // Увеличиваем scale так, чтобы геометрия занимала максимум 40%
                    // площади области просмотра
                    nextScale =
                        max(
                            extent.getWidth() * scale / bounds.getWidth(),
                            extent.getHeight() * scale / bounds.getHeight(),
                        ) / 0.4
                }
                POINT, EMPTY -> {
                    centerPoint = extent.getCenter()
                    nextScale = MapState.getOptimalScale()
                }
            }

            // Используем вычисленный scale, если текущий сильно не совпадает с ним
            val finalPoint: GeoPoint
            val finalScale: Double
            // The gap is measured against the new scale. With next 500 and current 1000 it is 1.0,
            // so the new point and scale are used. With next 500 and current 700 it is 0.4, so the
            // current scale stays and only the centre moves to the extent centre.
            if (abs(nextScale - scale) / nextScale > .5) {
                finalPoint = centerPoint
                finalScale = nextScale
            } else {
                finalPoint = extent.getCenter()
                finalScale = scale
            }

            // Нельзя зумить уровень слоя
            val currentScale = getOptimalScale(finalScale, input.scaleRange)
            val camera =
                MapCamera(finalPoint, currentScale, MapCamera.ScaleType.PLANAR, rotation)
            camera.animate()
            return camera
        }

        /**
         * A bound of 0.0, or a missing range, means there is no bound on that side. Example with
         * min 50000 and max 1000: a scale of 20000 is returned unchanged, 80000 becomes 50000 and
         * 500 becomes 1000. A scale equal to a bound is returned unchanged.
         */
        fun getOptimalScale(scale: Double, scaleRange: ScaleRange?): Double {
            val minScale = scaleRange?.minScale ?: 0.0
            val maxScale = scaleRange?.maxScale ?: 0.0
            return when {
                minScale != 0.0 && maxScale != 0.0 && scale > maxScale && scale < minScale -> scale
                scale > minScale && minScale != 0.0 -> minScale
                scale < maxScale && maxScale != 0.0 -> maxScale
                else -> {
                    scale
                }
            }
        }
    }
}
