/*
 * Hosts the map screen: binds a MapView to track recording, target navigation, feature editing,
 * the geometry callout and the sliding bottom panel, and drives all of them through the fragment
 * lifecycle. onAttach builds the track and target components. onCreate builds MapPresenter and
 * GeometryInfoPresenter from the target presenter. onFindViews and onPostFindViews bind views,
 * create the FeatureRedactor and set up the controls, and onSetListeners routes map, panel,
 * graphics and redactor events into MapPresenter. The IMapView methods move the camera, place
 * markers and open panels on request, and pan mode and planar scale are saved only after
 * mapViewSetAutoSaveMapState clears the two ignore flags.
 */
package com.zenvozo.cm_map

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Pair
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.landelin.elitemap.LocationEngine
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.ade.core.util.ui.UiUtils
import com.zenvozo.ade.ui.dialog.InfoDialog
import com.zenvozo.ade.ui.screen.Fragment
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.broadcast.ACTION_INVALIDATE
import com.zenvozo.broadcast.Notification
import com.zenvozo.broadcast.NotificationCenter
import com.zenvozo.camera.domain.DECameraSettings
import com.zenvozo.camera.domain.DEMediaResult
import com.zenvozo.carrymap.controls.DEImageSource
import com.zenvozo.carrymap.controls.LayerLoader
import com.zenvozo.carrymap.controls.core.action.Action
import com.zenvozo.carrymap.controls.core.action.ActionHandler
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.controls.core.search.model.IdentifyData
import com.zenvozo.carrymap.controls.ui.action.ActionMenu
import com.zenvozo.carrymap.controls.ui.action.listener.ActionListener
import com.zenvozo.carrymap.controls.ui.panel.PanelHelper
import com.zenvozo.carrymap.controls.ui.panel.delayState
import com.zenvozo.carrymap.debuglog.DebugLog
import com.zenvozo.carrymap.gps.LocationUtils
import com.zenvozo.carrymap.gps.creators.DefaultCreator
import com.zenvozo.carrymap.gps.provider.BadElfLocationProvider
import com.zenvozo.carrymap.gps.provider.ILocationProvider
import com.zenvozo.carrymap.sdk.IObservable
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.requestLocationTasksPermissions
import com.zenvozo.carrymap.sdk.cmf.CMMapLayer
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.Pulsar
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics
import com.zenvozo.carrymap.sdk.map.manager.graphics.GraphicsListener
import com.zenvozo.carrymap.sdk.map.manager.graphics.GraphicsManager
import com.zenvozo.carrymap.sdk.map.manager.graphics.Marker
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.sdk.map.renderer.LocationRenderer
import com.zenvozo.carrymap.sdk.map.renderer.VectorRenderer
import com.zenvozo.carrymap.sdk.map.touch.TouchEvent
import com.zenvozo.carrymap.sdk.services.mapboxtile.MapboxTilesMapLayer
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.RenderListener
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleClickListener
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleLayerListener
import com.zenvozo.carrymap.sdk.view.map.listener.TransformationListener
import com.zenvozo.carrymap.track.TrackBuilder
import com.zenvozo.carrymap.track.TrackContract
import com.zenvozo.carrymap.track.entity.TrackInitialData
import com.zenvozo.carrymap.track.entity.TrackType
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.DeeplinkData
import com.zenvozo.cm_basic.FileType
import com.zenvozo.cm_basic.ILegendLayersRepository
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_basic.SelectLayerTask
import com.zenvozo.cm_coordinates.GeoDeeplinkData
import com.zenvozo.cm_dialog.DialogsController
import com.zenvozo.cm_dialog.IView
import com.zenvozo.cm_draw.DrawerProvider
import com.zenvozo.cm_draw.FeatureListener
import com.zenvozo.cm_draw.FeatureRedactor
import com.zenvozo.cm_draw.FeatureRedactorState
import com.zenvozo.cm_icons.DefaultIcons
import com.zenvozo.cm_icons.IconSize
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_icons.SymbolManager
import com.zenvozo.cm_identify.CMIdentify
import com.zenvozo.cm_identify.GeometryListener
import com.zenvozo.cm_identify.IdentifyInteractor
import com.zenvozo.cm_identify.IdentifyListener
import com.zenvozo.cm_identify.PanelPager
import com.zenvozo.cm_location_info.setupCallout
import com.zenvozo.cm_location_info.data.DataProducer
import com.zenvozo.cm_location_info.model.GeometryCalloutEvent
import com.zenvozo.cm_location_info.presenter.GeometryInfoPresenter
import com.zenvozo.cm_menu.IMenuParent
import com.zenvozo.cm_objects.ObjectsActivity
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_search.SearchFragment
import com.zenvozo.cm_settings.ISettingsManager
import com.zenvozo.cm_target.CalloutLocationTask
import com.zenvozo.cm_target.ITargetFeatureView
import com.zenvozo.cm_target.ITargetPresenter
import com.zenvozo.cm_target.MarkerSymbolParameters
import com.zenvozo.cm_target.PanMode
import com.zenvozo.cm_target.TargetBuilder
import com.zenvozo.cm_target.TargetInitialData
import com.zenvozo.cm_target.TargetRepository
import com.zenvozo.cm_target.TargetState
import com.zenvozo.cm_target.TargetView
import com.zenvozo.cm_target.TrackUtils
import com.zenvozo.cm_target.circular_ruler.CircularRuler
import com.zenvozo.cm_target.compass_view.CompassView
import com.zenvozo.cm_track_journal.TrackJournalUtils
import com.zenvozo.cm_wear_shared.WearCommand
import com.zenvozo.cm_wear_shared.WearMessage
import com.zenvozo.cm_wear_shared.WearableMessageSender
import com.zenvozo.cmstandard_creation_info.FeatureCreation
import com.zenvozo.cmstandard_project_session.IProjectRepository
import com.zenvozo.cmstandard_project_session.ProjectSavingState
import com.zenvozo.cmstandard_settings.SettingsManager
import com.zenvozo.cmstandard_settings.getLocationSymbol
import com.zenvozo.graphic_notes.GraphicNote
import com.zenvozo.graphic_notes.GraphicNoteItem
import com.zenvozo.graphic_notes.GraphicNoteLayer
import com.zenvozo.repo.pan_mode.PanModeRepository
import com.zenvozo.repo.resources.ResourceRepository
import com.zenvozo.threading.BackgroundThread
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread
import com.google.android.material.snackbar.Snackbar
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.math.max
import kotlin.math.min

@Layout(
    layoutName = "frg_map",
    optionsMenuName = "frg_map"
)
/**
 * Abstract base for concrete map screens, which inherit all the lifecycle wiring. As ActionHandler
 * it is the target of action.perform from the action menu, and as ITrackOutput the track builder
 * reports track creation, stop and save events to it.
 */
abstract class BasicMapFragment : BasicFragment<BasicActivity<*>>(), ActionHandler,
    IMapView, TrackContract.ITrackOutput {

    companion object {
        val TAG: String = BasicMapFragment::class.java.simpleName

        /**
         * Bundle key for the redactor state wrapped in a Keeper; onSaveInstanceState writes under
         * it and restoreFeatureRedactor reads from the same key, so both must keep using this
         * constant.
         */
        private val KEY_BUNDLE_FEATURE_REDACTOR_STATE = "$TAG.key_feature_redactor_state"
    }

    /**
     * Target toolbar, animated in and out by setToolBarVisible; its children supply the info text,
     * the value text and the close button found in onFindViews.
     */
    var toolbar: Toolbar? = null
    private var resourceRepository: ResourceRepository? = null
    /**
     * Created in onCreate only when the target builder has a presenter, so every use goes through
     * a null-safe call.
     */
    var geometryInfoPresenter: GeometryInfoPresenter? = null
    /**
     * NotificationCenter subscription, created at most once per view by registerBroadCastReceiver
     * and cancelled and cleared in onDestroyView.
     */
    private var notificationsSub: IObservable.ISubscription? = null
    /**
     * Non-null means a receiver is registered on the host activity; registerBroadCastReceiver
     * returns early while it is set, and onDestroyView unregisters it and resets it to null.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    private var actionMenu: ActionMenu<GeoPoint>? = null
    /**
     * Control set shared with MapPresenter: it holds the active modes, panel helper, track
     * control, slide offset and location button that the methods below read.
     */
    val controls = CMControlSet()
    /**
     * Supplies callout data while location tasks run (see the callback in onCreate); its receiver
     * is registered in onStart and unregistered in onStop.
     */
    var serviceDataProducer = DataProducer.ServiceDataProducer()
    /**
     * Kept so that showGpsError can see whether its dialog is still showing and not open a second
     * one.
     */
    private var dialog: MaterialDialog? = null
    private var trackInput: TrackContract.ITrackInput? = null
    private var infoTextView: AppCompatTextView? = null
    private var valueTextView: AppCompatTextView? = null
    private var panModeRepository: PanModeRepository? = null
    /**
     * Set in onFindViews; it stays null when the layout view is not a MapView, and most methods
     * then return early.
     */
    final override var mapView: MapView? = null
        private set
    private var mapPresenter: MapPresenter? = null
    private var infoCloseButton: AppCompatImageView? = null
    private var targetFeatureButton: ImageButton? = null
    var targetView: TargetView? = null
        private set
    private var targetBuilder: TargetBuilder? = null
    private var graphicsManager: GraphicsManager? = null
    /**
     * Cached copy of mapView.locationManager, refreshed in startLocationManager, onResume and
     * onStop. Between those points it can differ from the map view's own manager, which some
     * methods read directly.
     */
    var locationManager: LocationManager? = null
        private set
    private var featureRedactor: FeatureRedactor? = null
    /**
     * One-shot timer used to debounce mapListenerOnExchangeLayers; it is cancelled in onPause so
     * no reinit fires while the screen is paused.
     */
    private var reinitTimer: Timer? = null

    /**
     * While true, pan-mode changes are not written to panModeRepository. Both flags start true and
     * are cleared only in mapViewSetAutoSaveMapState, so the map's initial state cannot overwrite
     * the saved values before they are restored.
     */
    private var isIgnorePanMode: Boolean = true
    /**
     * While true, scale changes reported by the transformation listener are not saved to
     * ScaleRepository.
     */
    private var isIgnoreScale: Boolean = true

    /**
     * Panels waiting for an identify result. mapViewFillPanelOnIdentify, mapViewFillPanelOnShow
     * and mapViewHideGraphics clear the list, so each waiting panel gets a single delivery.
     */
    private val identifyListeners = ArrayList<IdentifyListener>()
    /**
     * Panels that follow geometry edits from the redactor; the list is cleared when the panel is
     * hidden.
     */
    private val geometryListeners = ArrayList<GeometryListener>()

    /**
     * Maps the map library's pan modes onto the target's: POSITION and NOTHING both read as
     * NOTHING, and so does a missing manager. Setting any value other than TRACKING or NAVIGATION
     * switches the map to NOTHING, so POSITION cannot be set through this property.
     */
    override var panMode: PanMode
        get() = when (mapView?.locationManager?.panMode) {
            LocationManager.PanMode.TRACKING -> PanMode.TRACKING
            LocationManager.PanMode.NAVIGATION -> PanMode.NAVIGATION
            LocationManager.PanMode.POSITION, LocationManager.PanMode.NOTHING -> PanMode.NOTHING
            else -> PanMode.NOTHING
        }
        set(value) {
            when (value) {
                PanMode.TRACKING -> mapView?.locationManager?.setPanMode(LocationManager.PanMode.TRACKING)
                PanMode.NAVIGATION -> mapView?.locationManager?.setPanMode(LocationManager.PanMode.NAVIGATION)
                else -> mapView?.locationManager?.setPanMode(LocationManager.PanMode.NOTHING)
            }
        }

    /**
     * Exposes targetView through the target interface; a null targetView gives null because the
     * cast is to a nullable type.
     */
    override val targetFeatureView: ITargetFeatureView?
        get() = targetView as ITargetFeatureView?

    val projectRepo: IProjectRepository?
        get() = mapViewScene?.mapSceneProjectRepo

    /**
     * Reads false when there is no target view.
     */
    val isTargetStarted: Boolean
        get() = targetView?.isTargetStarted ?: false

    val panelHelper: PanelHelper?
        get() = controls.panelHelper

    val locationRenderer: LocationRenderer?
        get() = mapView?.locationManager?.locationRenderer

    /**
     * Landscape counts only on non-tablets: a device with R.bool.isTablet set reports false even
     * in landscape, so the layout math takes the portrait path there.
     */
    val isLandscapeLayout: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && !resources.getBoolean(
            R.bool.isTablet
        )

    val locationProvider: ILocationProvider?
        get() = mapView?.locationManager
            ?.locationProvider


    /**
     * Added to the map's location manager in onStart and removed in onStop, so pan-mode and
     * renderer callbacks arrive only while the fragment is started.
     */
    protected val managerListener: LocationManager.Listener
            = object : LocationManager.Listener {
        override fun onOutsideLocation() {}

        // Any active pan mode keeps the screen on. Going back to NOTHING clears the flag only when
        // the keep-screen-on setting is off, so the user's setting is respected. The method
        // returns early when the fragment has no activity.
        override fun onChangePanMode(previousPanMode: LocationManager.PanMode, currentPanMode: LocationManager.PanMode) {
            val activity = getActivity() ?: return

            targetView?.onResume()
            geometryInfoPresenter?.onNewEvent(GeometryCalloutEvent.PanModeChangedEvent)
            if(currentPanMode != LocationManager.PanMode.NOTHING) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                if (!CMBasic.settings.isKeepScreenOn) {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            // Saved only after auto-save is enabled; onStop raises this flag while it forces
            // NOTHING, so the forced shutdown mode is never stored.
            if (!isIgnorePanMode) {
                this@BasicMapFragment.panModeRepository?.setPanMode(currentPanMode)
            }
        }

        // A new renderer replaces the old one, so the callout presenter and the target view are
        // rebound to it, and the callout gets a resume event to refresh against it.
        override fun onRendererCreated(locationRenderer: LocationRenderer) {
            geometryInfoPresenter?.setLocationRenderer(locationRenderer)
            geometryInfoPresenter?.onNewEvent(GeometryCalloutEvent.OnResumeEvent)
            targetView?.onRendererCreated(locationRenderer.engine)
        }
    }

    /**
     * Runs before any view exists and builds the track and target objects; onCreate needs
     * targetBuilder to be set here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        resourceRepository = ResourceRepository(context)

        // Attention-style button icons keyed by track type, passed to the track builder.
        val map = HashMap<TrackType, Drawable>()
        map.put(TrackType.LINE, MapIconName.img_map_track_line.map_button(IconStyle.ATTENTION))
        map.put(TrackType.POLYGON, MapIconName.img_map_track_polygon.map_button(IconStyle.ATTENTION))

        val trackData = TrackInitialData(
            R.id.frg_map_map_view,
            MapIconName.img_map_track_line.map_button(IconStyle.CONTROL),
            context.getString(R.string.dlg_btn_cancel),
            context.getString(R.string.dlg_btn_ok),
            context.getString(R.string.stop_track_recording),
            map
        )
        // Built from the brand marker data, passing the size, half of it (a size of 48 gives 24)
        // and the brand's yOffset; null when the brand defines no draw data.
        val markerSymbolParameters = CMBasic.brandData.markerImages.drawData?.let { drawData ->
            MarkerSymbolParameters(
                drawData.size,
                drawData.size / 2,
                drawData.yOffset,
            )
        }
        // The context is cast to AppCompatActivity here and again for the track builder, so the
        // host must be one, or a ClassCastException is thrown.
        val targetData = TargetInitialData(
            context as AppCompatActivity,
            CMMap.shared.needsAzimuth,
            this,
            TargetRepository(context),
            markerSymbolParameters
        )
        // The service track starter is built from the host activity's launch intent and class, and
        // the storage input comes from the application, which must be a CMBasic.Application.
        val trackBuilder = TrackBuilder(
            trackData,
            this,
            TrackJournalUtils.getStorageInput(castActivity.castApplication as CMBasic.Application),
            TrackUtils().getServiceTrackStarter(
                requireActivity().intent,
                requireActivity()::class.java
            ),
            context as AppCompatActivity
        )
        // targetBuilder must be assigned before createTargetView is called on it; trackInput and
        // targetView are then available to onCreate and to the view callbacks.
        targetBuilder = TargetBuilder(targetData)
        trackInput = trackBuilder.buildTrack()
        targetView = targetBuilder?.createTargetView()
        this.panModeRepository = PanModeRepository(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is retained across configuration changes, so onCreate does not run again
        // and the presenters built here outlive recreated views.
        retainInstance = true
        actionMenu = ActionMenu()
        // Everything below needs the target presenter; without it mapPresenter and
        // geometryInfoPresenter stay null and the rest of the fragment runs with presenter calls
        // skipped.
        targetBuilder?.let {
            it.presenter?.let { targetPresenter ->
                this.mapPresenter = MapPresenter(this, targetPresenter)
                this.targetView?.targetPresenter = targetPresenter

                // The deeplink is read once and then removed from the intent, so the same intent
                // does not replay it later. A geo deeplink stores NOTHING as the pan mode, so a
                // later restorePanMode does not move the camera away from the shared point.
                this.deeplinkData = activity?.intent?.getSerializableExtra(CMBasic.KEY_INTENT_DEEPLINK_DATA) as DeeplinkData<*>?
                if (this.deeplinkData is GeoDeeplinkData) {
                    this.panModeRepository?.setPanMode(LocationManager.PanMode.NOTHING)
                }
                activity?.intent?.removeExtra(CMBasic.KEY_INTENT_DEEPLINK_DATA)
                val geometryInfoResources = CMMap.getGeometryInfoResources(requireContext())
                // Adds a callout task to the shared location task controller, configured with the
                // app settings and the geometry info resources.
                LocationTasksService.controller.addTask(
                    CalloutLocationTask(CMBasic.settings as ISettingsManager, geometryInfoResources)
                )
                val metrics = DisplayMetrics()
                activity?.windowManager?.defaultDisplay?.getMetrics(metrics)

                val infoCloseViewWidth = resources.getDimensionPixelSize(R.dimen.callout_info_close_view_width)
                // Half the width difference between the close view and the close icon, used to
                // centre the icon; with a 48 px view and a 32 px icon it is 8. The division is on
                // integers, so an odd difference rounds down.
                val horizontalDelta = (infoCloseViewWidth - DefaultIcons.bubble_close().minimumWidth) / 2

                val closeBackground = DefaultIcons.bubble_close()

                // Service data wins while location tasks run; otherwise only in tracking/navigation modes
                val locationManagerCallback: () -> DataProducer? = {
                    if (LocationTasksService.controller.majors.isNotEmpty()) {
                        serviceDataProducer
                    } else {
                        when (this.panMode) {
                            PanMode.NAVIGATION, PanMode.TRACKING -> DataProducer.main
                            else -> null
                        }
                    }
                }

                // Side callout anchor. x is the screen width minus the toolbar end margin plus the
                // delta; y is one map-button height plus twice the top margin minus the delta.
                // Example: width 1080, end margin 40 and delta 8 give x = 1048.
                geometryInfoPresenter = GeometryInfoPresenter(closeBackground, locationManagerCallback,
                    metrics.widthPixels -
                            resources.getDimensionPixelSize(R.dimen.map_view_toolbar_margin_end) + horizontalDelta.toFloat(),
                    (DEImageSource.mmToPx(IconSize.MAP_BUTTON.mm) +
                            resources.getDimensionPixelSize(R.dimen.map_view_toolbar_margin_top) * 2 - horizontalDelta).toFloat()
                )

                // The callout repository needs the same resources that were given to the callout
                // location task, plus the settings when they implement ISettingsManager.
                geometryInfoPresenter?.repo?.resources = geometryInfoResources
                geometryInfoPresenter?.repo?.settings = CMBasic.settings as? ISettingsManager
            }
        }
    }

    override fun onStart() {
        super.onStart()
        serviceDataProducer.registerReceiver(requireContext())
        // The filtering flag lives on the global LocationEngine and is read again from settings on
        // every start; settings that are not a SettingsManager turn it off.
        LocationEngine.needsFiltering = (CMBasic.settings as? SettingsManager)?.needsLocationFiltering() ?: false
        // Any exception from adding the listener is swallowed, so onStart goes on even when the
        // listener cannot be added.
        try {
            mapView?.locationManager?.addListener(managerListener)
        } catch (ex: Exception) {
        }
        // A pending geo deeplink stops the track input from starting a track from shared
        // coordinates.
        val needsStartTrackBySharedCoordinates = deeplinkData !is GeoDeeplinkData
        val trackControl = trackInput?.onParentStarted(needsStartTrackBySharedCoordinates)
        targetView?.onParentStarted()
        // The track control returned by the track input is handed to the control set, which
        // presents it.
        controls.trackControl = trackControl
    }

    /**
     * isStarted forces the cached location manager to be refreshed; without it the manager is
     * taken only the first time. Both cases need the map to be drawing layers. The provider is
     * started in every case, and pan mode is restored only when isStarted, skipping the drawing
     * check.
     */
    fun startLocationManager(isStarted: Boolean, presentRestrictions: Boolean) {
        val mapView = mapView ?: return
        if ((isStarted || locationManager == null) && mapView.isDrawLayers()) {
            locationManager = mapView.locationManager
            mapPresenter?.onLocationManagerStarted()
        }
        // presentRestrictions decides whether the provider receives the activity (see
        // mapViewStartTrack).
        mapViewStartTrack(presentRestrictions)
        if (mapView.isDrawLayers()) {
            // Callout setup and compass tracking wait until the map draws layers.
            mapView.setupCallout(CMBasic.settings.isDebugMode)
            locationManager?.compassProvider?.startTrack()
        }
        if(isStarted) {
            restorePanMode(true)
        }
    }

    /**
     * Reapplies the saved pan mode. A saved NOTHING is skipped, so restoring never cancels a mode
     * the map already has. ignoreDrawing bypasses the layers check.
     */
    private fun restorePanMode(ignoreDrawing: Boolean) {
        if (mapView?.isDrawLayers() == true || ignoreDrawing) {
            val referencePanMode = panModeRepository?.getPanMode()
            if (referencePanMode != LocationManager.PanMode.NOTHING) {
                locationManager?.setPanMode(referencePanMode)
            }
        }
    }

    /**
     * Applies the saved planar scale, or lets a geo deeplink choose the camera. Before the map can
     * draw, a deeplink without a scale only gets the saved scale written onto it, and
     * handleDeeplinkGeoScale later uses that value.
     */
    private fun restoreScale() {
        val context = context
        val planarScale = ScaleRepository().planarScale
        val deeplinkData = deeplinkData

        if (context == null || mapView?.isDrawLayers() != true) {
            //view not exist
            if (deeplinkData is GeoDeeplinkData && deeplinkData.scale == null) {
                deeplinkData.scale = planarScale
            }
            return
        }

        when {
            // A geo deeplink wins over the saved scale; with no deeplink and no saved scale the
            // camera is left alone.
            deeplinkData is GeoDeeplinkData -> handleDeeplinkGeoScale(planarScale, deeplinkData)
            planarScale != null -> mapView?.setMapCamera(MapCamera(planarScale, MapCamera.ScaleType.PLANAR), true)
        }
    }

    private var deeplinkData: DeeplinkData<*>? = null

    /**
     * Camera for a geo deeplink: the deeplink's own scale first; otherwise the saved planar scale,
     * which is also written back onto the deeplink; otherwise only the point is passed to
     * MapCamera.
     */
    private fun handleDeeplinkGeoScale(planarScale: Double?, deeplinkData: GeoDeeplinkData) =
        mapView?.let { mv ->
            val deeplinkScale = deeplinkData.scale
            when {
                deeplinkScale != null -> mv.setMapCamera(
                    MapCamera(
                        deeplinkData.point,
                        deeplinkScale.toDouble(),
                        MapCamera.ScaleType.PLANAR
                    ), true
                )

                planarScale != null -> {
                    deeplinkData.scale = planarScale
                    mv.setMapCamera(
                        MapCamera(
                            deeplinkData.point,
                            planarScale,
                            MapCamera.ScaleType.PLANAR
                        ), true
                    )
                }

                else -> mv.setMapCamera(MapCamera(deeplinkData.point), true)
            }
        }


    /**
     * Sets the global DefaultCreator.UseDefault flag to false before the map view is used. Returns
     * early when the layout holds no MapView, which leaves the toolbar, target and callout views
     * unbound.
     */
    override fun onFindViews() {
        super.onFindViews()
        DefaultCreator.UseDefault = false
        val mapView = findViewById(R.id.frg_map_map_view) as? MapView ?: return
        this.mapView = mapView
        toolbar = findViewById(R.id.target_tool_bar) as? Toolbar
        toolbar?.also {
            SearchFragment.setupToolbar(it)
        }
        infoTextView = toolbar?.findViewById(R.id.toolbar_info_text_view)
        valueTextView = toolbar?.findViewById(R.id.toolbar_value_text_view)
        infoCloseButton = toolbar?.findViewById(R.id.toolbar_close_button)
        targetFeatureButton = findViewById(R.id.frg_map_feature_direction) as? ImageButton

        trackInput?.onParentFindViews()

        // The callout presenter receives the map's callout manager, location provider and location
        // manager now that the view exists.
        geometryInfoPresenter?.onMapViewInitialized(mapView.calloutManager, locationProvider, mapView.locationManager)

        // The target view gets the map and its own controls; any view that is missing or of the
        // wrong type is passed as null.
        targetView?.onFindViews(
            mapView,
            findViewById(R.id.target_mode_switch) as? ImageView,
            findViewById(R.id.frg_map_target_rel) as? RelativeLayout,
            targetFeatureButton,
            findViewById(R.id.frg_map_target_compass_view) as? CompassView,
            findViewById(R.id.frg_map_circular_ruler) as? CircularRuler
        )
    }

    override fun onPostFindViews(savedInstanceState: Bundle?) {
        super.onPostFindViews(savedInstanceState)
        (castActivity as? IMenuParent)?.drawerHelper?.drawerToggle?.isDrawerIndicatorEnabled = false
        try {
            SearchView::class.java.getDeclaredField("mCloseButton")
            val searchBtnField = SearchView::class.java.getDeclaredField("mSearchButton")
            searchBtnField.isAccessible = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val mapView = mapView ?: return
        // The track line symbol comes from SymbolManager.
        val trackLine = SymbolManager().trackLine
        mapView.trackManager?.symbol = trackLine

        this.graphicsManager = mapView.graphicsManager

        // The redactor draws through the map's draw and paint managers. The pulsar takes its
        // colour and radii from resources, and a missing resource repository gives radii of 0.
        featureRedactor = FeatureRedactor(
            DrawerProvider(
                mapView.drawManager,
                mapView.paintManager,
                Pulsar(
                    getColor(R.color.gpkg_symbol_selected_marker_color),
                    resourceRepository?.getDimenValue(R.dimen.gpkg_pulsar_symbol_min_radius) ?: 0f,
                    resourceRepository?.getDimenValue(R.dimen.gpkg_pulsar_symbol_max_radius) ?: 0f
                )
            )
        )
        // The state is restored into the redactor before the redactor is handed to the presenter.
        restoreFeatureRedactor(savedInstanceState)
        setInteractors()
        mapPresenter?.setFeatureRedactor(featureRedactor)
        controls.mapPresenter = mapPresenter
        // The controls are set up only when a panel helper exists; the location button preparer is
        // installed from inside the setup callback.
        val panelHelper = panelHelper ?: return
        controls.setup(mapView, CMControlSet.Parameters(panelHelper)) {
            controls.setLocationCustomPrepare(LocationButtonPreparer(this))
        }
    }

    /**
     * The bundle holds a Keeper whose poll(true) gives back the wrapped value. A missing key, a
     * wrong type or a null state leaves the redactor unchanged.
     */
    private fun restoreFeatureRedactor(savedInstanceState: Bundle?) {
        val state = savedInstanceState
            ?.getSerializable(KEY_BUNDLE_FEATURE_REDACTOR_STATE)
            ?.let { it as? Keeper<*> }
            ?.poll(true) as? FeatureRedactorState ?: return
        featureRedactor?.restoreState(state)
    }

    /**
     * Identify runs on the background thread and reports to MapPresenter, which is cast to
     * IdentifyInteractor.Callback. The layer-selection task casts the host activity to
     * ILegendLayersRepository, so an activity that does not implement it throws here.
     */
    private fun setInteractors() {
        mapPresenter?.identifyInteractor = (
            IdentifyInteractor(
                MainThread.getInstance(),
                BackgroundThread.getInstance(),
                mapView,
                mapPresenter as IdentifyInteractor.Callback?
            )
        )
        mapPresenter?.selectLayerTask = (
            SelectLayerTask(
                MainThread.getInstance(),
                BackgroundThread.getInstance(),
                castActivity as ILegendLayersRepository
            )
        )
    }

    /**
     * The panel's current height is interpolated between its collapsed and maximum heights by the
     * slide offset. Search stays visible only while the map space above the panel exceeds the
     * search view's minimum bottom. Example: panelH 200, maxPanelH 1000 and offset 0.5 give 600;
     * with a 1800 px map the 1200 px left is compared against minSize.bottom.
     */
    private fun handleUIForSlideOffset(panelH: Int, maxPanelH: Int, slideOffset: Float, mapViewH: Int) {
        castActivity ?: return
        val min = SearchFragment.minSize.bottom
        val bottomPanelH = panelH + slideOffset * (maxPanelH - panelH)
        val searchVisible = (min < mapViewH - bottomPanelH)
        controls.updateSearchVisibility(searchVisible)
    }

    /**
     * Screen height is the shorter side in phone landscape and the longer side otherwise, minus
     * the status bar. A hidden panel counts as zero height, and a locked panel's maximum equals
     * its collapsed height, so it cannot grow.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val panelHelper = panelHelper ?: return
        val metrics = DisplayMetrics()
        castActivity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        val screenH = (if (isLandscapeLayout) min(metrics.heightPixels, metrics.widthPixels) else max(
            metrics.heightPixels,
            metrics.widthPixels
        )) - UiUtils.getStatusBarHeight()
        val panelH: Int
        val maxPanelH: Int
        if (panelHelper.panelState != SlidingUpPanelLayout.PanelState.HIDDEN) {
            panelH = panelHelper.panelLayout.panelHeight
            maxPanelH = if (panelHelper.isLocked) panelH else screenH
        } else {
            panelH = 0
            maxPanelH = 0
        }
        handleUIForSlideOffset(panelH, maxPanelH, controls.slideOffset, screenH)

        // The side callout anchor is recomputed for the new width, this time without the
        // half-width delta applied in onCreate.
        val hiddenMaxSize = DisplayMetrics()
        castActivity?.windowManager?.defaultDisplay?.getMetrics(hiddenMaxSize)

        geometryInfoPresenter?.provideNewSideCalloutCoordinates(
            (hiddenMaxSize.widthPixels -
                    resources.getDimensionPixelSize(R.dimen.map_view_toolbar_margin_end)).toFloat(),
            (DEImageSource.mmToPx(IconSize.MAP_BUTTON.mm) +
                    resources.getDimensionPixelSize(R.dimen.map_view_toolbar_margin_top) * 2).toFloat()
        )
    }

    override fun onSetListeners() {
        super.onSetListeners()
        // Marker clicks go to the presenter with a new MapViewStorage around the map and the
        // current active modes; removals and clears are forwarded as well.
        graphicsManager?.addGraphicsListener(object : GraphicsListener {
            override fun onClicked(graphics: Graphics) {
                mapPresenter?.onMarkerClicked(
                    graphics,
                    MapViewStorage(mapView),
                    controls.activeModes
                )
            }

            override fun onRemoved(graphics: Graphics) {
                mapPresenter?.onMarkerRemoved(graphics)
            }

            override fun onClear() {
                mapPresenter?.onMarkersClear()
            }

            override fun onAdded(oldGraphics: Graphics?, newGraphics: Graphics?) {}
            override fun onInvalidate(s: String?) {}
        })
        // While the panel slides, the camera is adjusted by the offset and search visibility is
        // recomputed against the map's measured height.
        panelHelper?.addSlideListener(object : SlidingUpPanelLayout.SimplePanelSlideListener() {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
                super.onPanelSlide(panel, slideOffset)
                controls.adjustCamera(slideOffset)
                val panelH = panelHelper?.panelLayout?.panelHeight ?: 0
                val maxPanelH: Int = panelHelper?.maxHeight ?: 0
                handleUIForSlideOffset(panelH, maxPanelH, slideOffset, mapView?.measuredHeight ?: 0)
            }

            override fun onPanelCollapsed(panel: View) {
                super.onPanelCollapsed(panel)
                logEvent("panel_feature_mini_info")
            }

            override fun onPanelAnchored(panel: View) {
                super.onPanelAnchored(panel)
            }

            override fun onPanelExpanded(panel: View) {
                super.onPanelExpanded(panel)
                logEvent("panel_feature_full_info")
            }

            // When the panel is hidden, geometry listeners are dropped, the presenter is told
            // whether the layout is landscape, and the target is unpinned from its point.
            override fun onPanelHidden(panel: View) {
                super.onPanelCollapsed(panel)
                geometryListeners.clear()
                mapPresenter?.onPanelHidden(isLandscapeLayout)
                logEvent("panel_feature_hide")
                targetView?.pinToPoint(null)
            }
        })
        // The toolbar close button defers to the presenter.
        infoCloseButton?.setOnClickListener { mapPresenter?.onCloseButtonClicked() }
        // A long press copies the displayed value as plain text with an empty label and shows a
        // toast. Returning true consumes the press even when no clipboard service is available.
        valueTextView?.setOnLongClickListener {
            val clipboard = ADE.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clip = ClipData.newPlainText("", valueTextView?.text)
            if (clipboard == null) return@setOnLongClickListener true
            clipboard.setPrimaryClip(clip)
            Toast.makeText(ADE.getContext(), R.string.value_copied, Toast.LENGTH_SHORT).show()
            return@setOnLongClickListener true
        }
        // Each draw start may show the background-location warning, sets up the callout,
        // identifies a pending geo deeplink, and registers the broadcast receiver;
        // registerBroadCastReceiver returns early when it is already registered.
        mapView?.addRendererListener(object : RenderListener {
            override fun onBeginDraw(mapView: MapView) {
                LocationUtils.tryPresentBackgroundLocationWarning(castActivity as Context?, false, null)
                mapView.setupCallout(CMBasic.settings.isDebugMode)

                val data = deeplinkData
                if (data is GeoDeeplinkData) {
                    mapPresenter?.identifySharedCoordinates(data.point, data.scale)
                }
                registerBroadCastReceiver()
            }

            // When drawing ends, the bottom panel is hidden.
            override fun onEndDraw(mapView: MapView) {
                mapViewHidePanel()
            }
        })
        mapView?.addTransformationListener(object : TransformationListener {

            override fun onExtentChanged(mapView: MapView, mapState: MapState) {

            }

            // After auto-save is enabled, the planar scale is read and saved on the serial
            // background thread, so successive saves run in order.
            override fun onScaleChanged(mapView: MapView, oldScale: Double, newScale: Double) {
                if (!isIgnoreScale) {
                    SerialBackgroundThread.getInstance().post {
                        mapView.mapStateOrNull?.planarScale?.let { planarScale ->
                            ScaleRepository().planarScale = planarScale
                        }
                    }
                }
            }

            override fun onRotationChanged(mapView: MapView, newAngle: Double, oldAngle: Double) {
            }

            override fun onRealScaleChanged(mapView: MapView, previousX: Double) {
            }

            override fun onDrawStateChanged(mapView: MapView, drawStarted: Boolean) {
            }
        })
        mapView?.addLayerListener(object : SimpleLayerListener() {
            // A loaded layer with priority 0 triggers reinitMap(true) on the map view; every load
            // or removal refreshes the options menu.
            override fun onLoaded(mapView: MapView, layer: MapLayer, isSuccessfully: Boolean) {
                super.onLoaded(mapView, layer, isSuccessfully)
                if (layer.priority == 0) {
                    mapView.reinitMap(true)
                }
                (getCastActivity() as? BasicActivity<*>?)?.invalidateOptionsMenu()
            }

            override fun onRemoved(mapView: MapView, layer: MapLayer) {
                (getCastActivity() as? BasicActivity<*>?)?.invalidateOptionsMenu()
                // A removed layer that is not yet disposed is disposed here; logging errors are
                // swallowed so that disposal still runs.
                if (!layer.isDispose) {
                    try {
                        DebugLog.d("${layer.name} is dispose")
                        DebugLog.loginInFile("${layer.name} is dispose")
                    } catch (ex: Exception) {
                    }
                    layer.dispose()
                }
            }
        })
        // Taps pass the current map state, which may be null; long taps read mapState directly.
        mapView?.setClickListener(object : SimpleClickListener() {
            override fun onClick(mapView: MapView?, event: TouchEvent) {
                logEvent("main_window_click_map")
                mapPresenter?.onMapViewClick(event, mapView?.mapStateOrNull)
            }

            override fun onLongClick(mapView: MapView, event: TouchEvent) {
                super.onLongClick(mapView, event)
                mapPresenter?.onMapViewLongClick(event, mapView.mapState)
            }
        })
        // A chosen menu action runs against this fragment as its ActionHandler, with the menu's
        // point.
        actionMenu?.setActionListener(object : ActionListener<GeoPoint> {
            override fun onActionClick(geo: GeoPoint?, action: Action) {
                action.perform(this@BasicMapFragment, geo)
            }
        })
        featureRedactor?.setCreateFeatureListener(object : FeatureListener {
            override fun onStartDraw() {}
            override fun onUndoFeature() {
                mapPresenter?.onUndoDrawFeature()
            }

            // Geometry edits and added points fan out to every panel in geometryListeners.
            override fun onGeometryChanged(geometry: Geometry, lastAddedPoint: GeoPoint?) {
                for (listener in geometryListeners) {
                    listener.onGeometryChanged(geometry, lastAddedPoint)
                }
            }

            override fun onPointAdded(geoPoint: GeoPoint, geometry: Geometry) {
                for (listener in geometryListeners) {
                    listener.onNewPointAdded(geoPoint, geometry)
                }
            }

            // A stored row is saved first. The finish-editing notification is sent only in EDIT or
            // FINISH_TRACK mode, with the undo flag and the row.
            override fun onStopDraw(isUndo: Boolean, storeRow: StoreRow?) {
                storeRow?.also { mapPresenter?.onSaveFeature(it) }

                if (!controls.activeModes.contains(Mode.EDIT)
                    && !controls.activeModes.contains(Mode.FINISH_TRACK)
                ) return

                Notifications.sendFinishEditing(isUndo,
                    storeRow,
                    true
                )
            }
        })
        // The target feature button passes the provider's last location and the map's spatial
        // reference; either may be null.
        targetFeatureButton?.setOnClickListener{
            mapPresenter?.also {
                it.onTargetFeatureButtonClicked(
                    locationManager?.locationProvider?.result?.location,
                    mapView?.mapStateOrNull?.spatialReference
                )
            }
        }
        targetView?.onSetListeners()
    }

    /**
     * Acts only in measure mode. The renderer's drawn location, wrapped as WGS84, is preferred
     * over the raw point, so the measured point matches the marker on screen; the point is added
     * to the measure input and the camera animates to it.
     */
    fun onLocationChanged(geoPoint: GeoPoint) {
        if(controls.getMeasureMode() == null) return
        val renderedLocationPoint = this.locationManager
            ?.locationRenderer
            ?.renderedLocation
            ?.location
            ?.let { GeoPoint(it, SpatialReference.wgs84()) }
        val center = renderedLocationPoint ?: geoPoint
        val measureInput = controls.getMeasureView()?.getInput()
        measureInput?.measureInputAddPoint(center)
        mapView?.setMapCamera(MapCamera(center).animate(), true)
    }

    /**
     * The host activity must forward results here so that the provider's restriction handler sees
     * the returning settings or permission screens.
     */
    fun handleOnActivityResult(requestCode: Int, resultCode: Int) {
        locationProvider?.restrictionsResultHandler
            ?.onActivityResult(castActivity as android.app.Activity, requestCode, resultCode)
    }

    /**
     * Debounces reinit: each call cancels the pending timer and schedules a new one 1000 ms later,
     * so a burst of layer exchanges leads to a single reinit. The Timer thread posts the work to
     * the main thread because it touches the map view.
     */
    fun mapListenerOnExchangeLayers() {
        reinitTimer?.cancel()
        reinitTimer = Timer()
        reinitTimer?.schedule(object : TimerTask() {
            override fun run() {
                MainThread.getInstance().post{
                    this@BasicMapFragment.reinitMap()
                }
            }
        },1000L)
    }

    /**
     * The state before reinit is kept to compare projections, and nothing happens while the map
     * has no state. The pair's first value is the bottom layer and its second says whether all
     * layers were added. Afterwards every vector renderer is invalidated to redraw in the new
     * state.
     */
    private fun reinitMap() {
        val mapView = mapView ?: return
        val previousState = mapView.mapStateOrNull ?: return
        val reinitResult : Pair<MapLayer?, Boolean> = mapView.reinitMap(false)
        presentReinitMessage(previousState, reinitResult.first, reinitResult.second)
        mapView.layers.forEach { layer ->
            layer.mapRenderer?.also {
                if (it is VectorRenderer) {
                    it.invalidate()
                }
            }
        }
    }

    /**
     * A message appears only when there is a bottom layer and the projection actually changed.
     * addAll true gives a converted-to message chosen by layer type; false gives a
     * cannot-reproject message naming the layer. The snackbar text may span three lines.
     */
    private fun presentReinitMessage(previousState: MapState?, bottomLayer: MapLayer?, addAll: Boolean) {
        val previousProjection = previousState?.spatialReference?.projection
        bottomLayer ?: return
        val newProjection = mapView
            ?.mapStateOrNull
            ?.spatialReference
            ?.projection

        if (newProjection == previousProjection) return

        val isGPKG = bottomLayer is GPKGMapLayer
        // Layer label: the GPKG layer name, the current title for a CMMapLayer, or else the source
        // file name without its extension.
        val layerName = when (bottomLayer) {
            is GPKGMapLayer -> bottomLayer.name
            is CMMapLayer -> bottomLayer.titleObservable.currentValue
            else -> FileUtils.removeExtension(File(bottomLayer.source).name)
        }
        val infoText = if (addAll) {
            when {
                isGPKG -> ADE.getString(R.string.map_reinit_converted_to_gpkg).format(layerName)
                bottomLayer is GraphicNoteLayer -> ADE.getString(R.string.map_reinit_converted_to_graphic_notes)
                else -> ADE.getString(R.string.map_reinit_converted_to_cmf).format(layerName)
            }
        } else {
            val errorInfoText = when {
                isGPKG -> ADE.getString(R.string.map_reinit_gpkg_name_template)
                bottomLayer is CMMapLayer || bottomLayer is MapboxTilesMapLayer -> ADE.getString(R.string.map_reinit_cmf_name_template)
                else -> ADE.getString(R.string.map_reinit_online_name_template)
            }.format(layerName)
            String.format(ADE.getString(R.string.map_reinit_reprojection_cannot_be_done), errorInfoText)
        }
        val snackbar = Snackbar.make(requireView(), infoText, Snackbar.LENGTH_SHORT)
        val snackbarView = snackbar.view
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setMaxLines(3)
        snackbar.show()
    }

    private fun registerBroadCastReceiver() {
        // Returns early without an activity or when a receiver is already registered, so repeated
        // draw starts register once per view.
        val castActivity = castActivity ?: return
        if (this.broadcastReceiver != null) return
        // The subscription is created once and lasts until onDestroyView; each listed notification
        // is handed to the presenter together with the current map state, which may be null.
        if (notificationsSub == null) {
            val notifications: Array<Notification<*>> = arrayOf(
                com.zenvozo.cm_menu.Notifications.MENU_DID_REMOVE_LAYER(),
                com.zenvozo.cm_menu.Notifications.MENU_DID_DELETE_LAYER(),
                com.zenvozo.cm_menu.Notifications.GRAPHIC_NOTES_DID_SHOW(),
                com.zenvozo.cm_menu.Notifications.TRACK_JOURNAL_DID_FINISH(),
                com.zenvozo.cm_feature_info.Notifications.ACTION_ZOOM(),
                com.zenvozo.cm_feature_info.Notifications.ACTION_SHOW_ALL_OBJECTS(),
                com.zenvozo.cmstandard_feature_info.Notifications.ACTION_START_DRAW(),
                com.zenvozo.cmstandard_feature_info.Notifications.ACTION_STOP_DRAW(),
                ACTION_INVALIDATE(),
                com.zenvozo.cm_feature_info.Notifications.FIELD_VALUE_DID_CHANGE(),
                com.zenvozo.cmstandard_feature_info.Notifications.ACTION_IDENTIFY(),
                com.zenvozo.cmstandard_feature_info.Notifications.ACTION_PUT_MARKER(),
                com.zenvozo.cmstandard_feature_info.Notifications.ACTION_ADD_TARGET_FEATURE(),
                com.zenvozo.cmstandard_feature_info.Notifications.ACTION_ADD_POINT_BY_GPS(),
                com.zenvozo.cmstandard_feature_info.Notifications.ACTION_CLEAR_GEOMETRY(),
                com.zenvozo.cmstandard_feature_info.Notifications.LAYER_DID_CHANGE(),
                com.zenvozo.cmstandard_feature_info.Notifications.POINT_BY_XY_DID_SELECT(),
                com.zenvozo.cmstandard_feature_info.Notifications.ADD_OBJECT_HERE(),
                com.zenvozo.graphic_notes.Notifications.GRAPHIC_NOTES_DID_START(),
                com.zenvozo.graphic_notes.Notifications.GRAPHIC_NOTES_DID_FINISH(),
                com.zenvozo.cm_search.Notifications.ACTION_CLEAR_SEARCH_RESULTS(),
                com.zenvozo.cm_search.Notifications.ACTION_SHOW_SEARCH_FEATURES(),
                Notifications.ACTION_DELETE_TARGET_FEATURE(),
                Notifications.LINE_MENU_DID_CLICK(),
                Notifications.EDITING_DID_SUCCESS(),
                Notifications.EDITING_DID_CANCEL(),
            )
            this.notificationsSub = NotificationCenter.subscribe(
                notifications) { notification ->
                mapPresenter?.handle(
                    notification,
                    mapView?.mapStateOrNull)
            }
        }
        // Listens for the external receiver's connect and disconnect actions, system
        // location-provider changes and wear commands, registered as not exported.
        val filter = IntentFilter()
        filter.addAction(BadElfLocationProvider.ACTION_BAD_ELF_CONNECTED)
        filter.addAction(BadElfLocationProvider.ACTION_BAD_ELF_DISCONNECTED)
        filter.addAction(android.location.LocationManager.PROVIDERS_CHANGED_ACTION)
        filter.addAction(WearCommand.WEAR_COMMAND_ACTION)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val action = intent?.action
                if (action == BadElfLocationProvider.ACTION_BAD_ELF_CONNECTED) {
                    Toast.makeText(
                        context, getString(R.string.msg_bad_elf_connected),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (action == BadElfLocationProvider.ACTION_BAD_ELF_DISCONNECTED) {
                    // The disconnect message depends on whether the device's own GPS is still
                    // enabled.
                    if (this@BasicMapFragment.locationManager?.locationProvider?.isGPSEnabled == true) {
                        Toast.makeText(
                            context, getString(R.string.msg_bad_elf_connection_lost),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            getString(R.string.msg_bad_elf_connection_lost_no_embedded),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else if (action == android.location.LocationManager.PROVIDERS_CHANGED_ACTION) {
                    // A provider change restarts the location manager without prompting, and only
                    // when a provider already exists.
                    if (this@BasicMapFragment.locationManager?.locationProvider != null) {
                        this@BasicMapFragment.startLocationManager(true, false)
                    }
                } else if (action == WearCommand.WEAR_COMMAND_ACTION) {
                    // Intents without a valid WearCommand extra are ignored.
                    val command = intent?.getSerializableExtra(WearCommand.WEAR_COMMAND_EXTRA_KEY) as? WearCommand
                        ?: return
                    obtainWearableAction(command)
                }
            }
        }
        this.broadcastReceiver = receiver
        ContextCompat.registerReceiver(
            castActivity,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Turns watch commands into map actions and reports the result back. A fast feature reports
     * success or an error, sent with an empty text when no error is given. Track start runs only
     * when no track task is active, and stop runs only when one is.
     */
    private fun obtainWearableAction(command: WearCommand) {
        when (command) {
            WearCommand.FAST_FEATURE -> {
                mapPresenter?.onAddFastFeatureControlClick { isSuccess, error ->
                    if (isSuccess) {
                        WearableMessageSender.send(
                            requireContext(),
                            WearMessage.FastFeatureCreated
                        )
                    } else {
                        WearableMessageSender.send(
                            requireContext(),
                            WearMessage.Error(error ?: "")
                        )
                    }
                }
            }
            WearCommand.START_TRACK -> {
                if (LocationTasksService.controller.getTask(TrackLocationTask::class.java) != null) return
                trackInput?.onChooseTrackType(TrackType.LINE)
            }
            WearCommand.START_TRACK_POLYGON -> {
                if (LocationTasksService.controller.getTask(TrackLocationTask::class.java) != null) return
                trackInput?.onChooseTrackType(TrackType.POLYGON)
            }
            WearCommand.STOP_TRACK -> {
                if (LocationTasksService.controller.getTask(TrackLocationTask::class.java) == null) return
                val activity = castActivity ?: return
                val input = trackInput ?: return
                // A null stop result sends nothing back to the watch; NOT_ENOUGH_POINTS is
                // reported as an error with the cannot-save text.
                val result = input.onStopTrack(activity, true)
                if (result != null) {
                    val message = when (result) {
                        TrackContract.ITrackInput.StopTrackResult.SUCCESS -> WearMessage.TrackSaved
                        TrackContract.ITrackInput.StopTrackResult.NOT_ENOUGH_POINTS -> WearMessage.Error(
                            getString(R.string.msg_cant_save_geometry)
                        )
                    }
                    WearableMessageSender.send(
                        activity,
                        message
                    )
                }
            }
            // Stopping the target sends the delete-target notification with an empty payload.
            WearCommand.STOP_TARGET -> Notifications.ACTION_DELETE_TARGET_FEATURE()
                .send("", true)
            else -> {}
        }
    }

    fun handleOnWindowFocusChanged(hasFocus: Boolean) {
        // The callout debug setup is on only while the window has focus and debug mode is on.
        mapView?.setupCallout(hasFocus && CMBasic.settings.isDebugMode)
    }

    /**
     * Opens a panel pager for the point, then moves the panel to collapsed after 600 ms; any
     * exception is ignored, so a failure leaves the panel as it was.
     */
    fun showCoordinates(geoPoint: GeoPoint) {
        try {
            val pager = PanelPager()
            val args = Bundle()
            args.putSerializable(PanelPager.KEY_BUNDLE_GEO_POINT, geoPoint)
            pager.arguments = args
            panelHelper?.also { it.show(pager, false) }
            panelHelper?.also {
                delayState(it, SlidingUpPanelLayout.PanelState.COLLAPSED, this, 600L, ShowCoordinatesCallback())
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The caller changes the target state in place, and the toolbar title and value are then
     * redrawn from it; nothing happens without a target view.
     */
    override fun targetViewUpdate(block: (TargetState) -> Unit) {
        val state = targetView?.state ?: return
        block(state)
        val texts = state.getTexts()
        infoTextView?.setText(texts.title)
        valueTextView?.setText(texts.value)
    }

    override fun targetNavigatingStart(targetFeature: GeoPoint?) {
        // A null target point sends no event.
        geometryInfoPresenter?.onNewEvent(GeometryCalloutEvent.TargetNavigatingStartedEvent(targetFeature ?: return))
    }

    override fun resetNavigationSymbol() {
        mapViewSetNavigationSymbol()
    }

    /**
     * Converts a point to the map's projection only when the projections differ. Returns null when
     * the point, its spatial reference or the map state is missing.
     */
    private fun getMapPoint(point: GeoPoint?): GeoPoint? {
        point ?: return null
        val projection = point.spatialReference ?: return null
        val mapProjection = mapView?.mapStateOrNull?.spatialReference ?: return null
        return if (projection.projection != mapProjection.projection) {
            point.castToProjection(mapProjection)
        } else point
    }

    override fun removeTargetGraphics() {
        // Removes the graphics stored under this fixed id.
        graphicsManager?.removeGraphics(8585)
    }

    /**
     * Writes NOTHING straight to the repository, skipping the isIgnorePanMode guard, then sets the
     * same mode on the map.
     */
    override fun resetPanMode() {
        this.panModeRepository?.setPanMode(LocationManager.PanMode.NOTHING)
        mapView?.locationManager?.setPanMode(LocationManager.PanMode.NOTHING)
    }

    override fun requestLocationPermissions(requestCode: Int) {
        val activity = castActivity ?: return
        (activity as android.app.Activity).requestLocationTasksPermissions(
            requestCode,
            false,
        )
    }

    fun flash(geometry: Geometry) {
        // Flashes the geometry for 1500 ms.
        mapView?.flash(geometry, 1500)
    }

    /**
     * Shows at most one dialog at a time; the positive button opens the system location settings
     * and both buttons dismiss it.
     */
    override fun showGpsError() {
        val activity = castActivity ?: return
        if (dialog?.isShowing == true) return

        dialog = MaterialDialog.Builder(activity)
            .content(R.string.msg_gps_settings)
            .negativeText(R.string.dlg_btn_cancel)
            .canceledOnTouchOutside(false)
            .positiveText(R.string.act_settings_txt_caption)
            .onPositive { dialog: MaterialDialog, _: DialogAction? ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                castActivity?.startActivity(intent)
                dialog.dismiss()
            }
            .onNegative { dialog: MaterialDialog, _: DialogAction? -> dialog.dismiss() }
            .show()
    }

    override val mapViewPresenter: MapPresenter?
        get() = mapPresenter

    override val mapViewControls: CMControlSet
        get() = controls

    override val mapViewScene: IMapScene?
        get() = castActivity as? IMapScene

    override val mapViewTrackInput: TrackContract.ITrackInput?
        get() = trackInput

    override fun mapViewAddLegendLayer(legendLayer: LegendLayerImpl) {
        mapViewScene?.mapScenePresenter?.onAddLegendLayer(legendLayer)
    }

    /**
     * Returns false when there is no scene or scene presenter.
     */
    override fun mapViewAddLegendLayerInProject(legendLayer: LegendLayerImpl): Boolean =
        mapViewScene?.mapScenePresenter?.addLegendLayer(legendLayer) ?: false


    /**
     * The map state is captured before removal so presentReinitMessage can detect a projection
     * change; a missing result counts as not all added.
     */
    override fun mapViewRemoveMapLayer(mapLayer: MapLayer, needsReinitMessage: Boolean) {
        val previousState = mapView?.mapStateOrNull
        val reinitResult : Pair<MapLayer?, Boolean>? = mapView?.removeLayerWithReinit(mapLayer)
        if (needsReinitMessage) {
            presentReinitMessage(previousState, reinitResult?.first, reinitResult?.second ?: false)
        }
    }

    override fun mapViewRefreshLayer(mapLayer: MapLayer?) {
        mapLayer ?: return
        mapView?.invalidate(mapLayer)
    }

    /**
     * A missing scale or rotation keeps the current value. Outside navigation mode, follow modes
     * are stored and set as NOTHING so the location does not keep moving the camera, and the
     * provider's action can be cancelled; navigation keeps running during the move.
     */
    override fun mapViewZoomToPoint(point: GeoPoint, scale: Double?, rotation: Double?, animated: Boolean, cancelLocationAction: Boolean) {
        val mapView = mapView ?: return
        val mapState = mapView.mapStateOrNull ?: return
        val scale = scale ?: mapState.planarScale
        val rotation = rotation ?: mapState.rotation

        locationManager?.also { locationManager ->
            if(locationManager.panMode != LocationManager.PanMode.NAVIGATION){
                resetPanMode()
                locationManager.setPanMode(LocationManager.PanMode.NOTHING)
                if (cancelLocationAction) {
                    locationManager.locationProvider?.cancelAction()
                }
            }
        }

        mapView.mapController.moveTo(
            point,
            scale,
            rotation,
            animated,
            false,
        )
    }

    override fun mapViewShowOnMap(graphics: Graphics) {
        graphicsManager?.putGraphics(graphics)
    }

    override fun mapViewRemovePushpinGraphics(graphics: List<Graphics>) {
        graphicsManager?.removeAllGraphics(graphics)
    }

    /**
     * The point is converted into the map projection and dropped if that fails. The icon comes
     * from the pushpin name in settings, which must be a SettingsManager or the cast throws.
     */
    override fun mapViewPutMarker(id: Int, geoPoint: GeoPoint?) {
        geoPoint ?: return
        val mapPoint = getMapPoint(geoPoint) ?: return
        val icon = CMBasic.brandData.markerImages.getBitmap((CMBasic.settings as SettingsManager).pushpinName)
        val graphics = Marker(id, mapPoint, icon)
        graphicsManager?.putGraphics(graphics)
    }

    /**
     * Removes the info marker and drops waiting identify listeners, so a stale identify result no
     * longer reaches any panel.
     */
    override fun mapViewHideGraphics() {
        graphicsManager?.removeGraphics(CMMap.MARKER_INFO_ID)
        identifyListeners.clear()
    }

    override fun mapViewStartTrack(presentRestrictions: Boolean) {
        // The activity is passed only when restrictions may be presented, together with this
        // fragment and LastKnownFixFilter.
        locationProvider?.start(
            if(presentRestrictions) castActivity as BasicActivity<*>? else null,
            this,
            LastKnownFixFilter,
        )
    }

    override fun mapViewShowMessageCancelDirectionTracking() {
        val infoDialog = InfoDialog(castActivity, false)
        infoDialog.show(
            Message(R.string.header_attention, R.string.msg_cancel_track),
            getString(R.string.no), getString(R.string.yes)
        )
        // The answer goes to DeleteTargetResultListener.
        infoDialog.setResultListener(DeleteTargetResultListener())
    }

    /**
     * Pins the target to the shared point and lets the scene show its info at the given scale.
     */
    override fun mapViewShowSharedCoordinates(geoPoint: GeoPoint, planarScale: Double?) {
        targetView?.pinToPoint(geoPoint)
        mapViewScene?.mapSceneShowGeoPointInfo(geoPoint, planarScale)
    }

    /**
     * Needs both a location manager and SettingsManager settings. Accuracy mode draws the accuracy
     * area with theme colours; otherwise outline and fill are transparent.
     */
    override fun mapViewSetNavigationSymbol() {
        locationManager ?: return
        val settingsManager = (CMBasic.settings as? SettingsManager) ?: return
        locationManager?.setNavigateSymbol(settingsManager.getLocationSymbol())
        if (settingsManager.isLocationAccuracyModeOn()) {
            locationManager?.setOutlineColor(getColor(R.color.location_fill_stroke))
            locationManager?.setFillColor(getColor(R.color.location_fill_background))
        } else {
            locationManager?.setOutlineColor(getColor(android.R.color.transparent))
            locationManager?.setFillColor(getColor(android.R.color.transparent))
        }
    }

    /**
     * Each waiting panel gets the results once, then the list is cleared and the target is pinned
     * to the point.
     */
    override fun mapViewFillPanelOnIdentify(detectResult: List<DetectRow>, geoPoint: GeoPoint) {
        for (listener in identifyListeners) {
            listener.onIdentify(detectResult, geoPoint, true)
        }
        identifyListeners.clear()
        targetView?.pinToPoint(geoPoint)
    }

    override fun mapViewFillPanelOnShow(
        detectRow: DetectRow,
        geoPoint: GeoPoint,
        isFromSearch: Boolean,
        center: Boolean
    ) {
        for (listener in identifyListeners) {
            listener.onShowObject(detectRow, geoPoint, isFromSearch, center)
        }
        identifyListeners.clear()
        targetView?.pinToPoint(geoPoint)
    }

    /**
     * Switches the controls to edit mode for the row, hides info graphics and packs the row, UI
     * state and drawing method for the pager. The panel height becomes the bottom menu plus the
     * creation header.
     */
    override fun mapViewPresentFeatureCreation(
        data: FeatureCreation.InitData,
        needsDelay: Boolean
    ) {
        controls.changeEditMode(data.storeRow)
        mapViewHideGraphics()
        val args = Bundle()
        args.putSerializable(PanelPager.KEY_BUNDLE_STORE_ROW, data.storeRow)
        args.putSerializable(PanelPager.KEY_BUNDLE_CREATION_UISTATE, data.state)
        args.putSerializable(PanelPager.KEY_BUNDLE_CREATION_DRAWING_TYPE, data.method)
        panelHelper?.unlockPanel()
        // The delay is 500 ms when the caller asks for one or the panel is collapsed, and 100 ms
        // otherwise.
        val needsDelay = needsDelay || (panelHelper?.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED)
        panelHelper?.panelLayout?.panelHeight = getDimensionPixelSize(R.dimen.frg_map_bottom_menu_size) +
                getDimensionPixelSize(R.dimen.callout_header_height_creation_geo_params)
        val pager = PanelPager()
        pager.arguments = args
        val delay = if (needsDelay) 500L else 100L
        panelHelper?.also {
            delayState(it, SlidingUpPanelLayout.PanelState.ANCHORED, pager, delay) {
                // When the state is already saved, the presenter is told the panel is hidden and
                // the callback returns false; otherwise the pager starts following geometry edits.
                if (isStateSaved) {
                    mapPresenter?.onPanelHidden(isLandscapeLayout)
                    false
                } else {
                    geometryListeners.add(pager)
                    logEvent("panel_feature_show")
                    true
                }
            }
        }
    }

    /**
     * Does nothing once the state is saved. The new pager listens to both geometry and identify
     * events, and exceptions are ignored.
     */
    override fun mapViewShowPanel() {
        CMBasic.logEvent("panel_feature_show")
        try {
            if (isStateSaved) return
            val pager = PanelPager()
            geometryListeners.add(pager)
            identifyListeners.add(pager)
            panelHelper?.also { it.show(pager as Fragment<*>, false) }
        } catch (ignored: Exception) {
        }
    }

    override fun mapViewHidePanel() {
        panelHelper?.hide()
    }

    override fun mapViewCollapsePanel() {
        panelHelper?.collapse()
    }

    /**
     * Clears edit mode. When hiding, the bottom menu turns INVISIBLE, so it keeps its layout
     * space, and the panel shrinks to header height and can be flung away.
     */
    override fun mapViewSetBottomViewHidden(isHidden: Boolean) {
        controls.changeEditMode(null)
        val bottomView = castActivity.findViewById<View>(R.id.frg_map_bottom_menu)
        bottomView?.visibility = if (isHidden) View.INVISIBLE else View.VISIBLE

        if (isHidden) {
            panelHelper?.panelLayout
                ?.setPanelHeight(ADE.getDimensionPixelSize(R.dimen.callout_header_height))
            panelHelper?.setHideWithFling(true)
        }
    }

    /**
     * Order matters. The scale flag is cleared before restoreScale, so the restored scale passes
     * the onScaleChanged guard. Pan mode is restored while isIgnorePanMode is still true and the
     * flag is cleared only afterwards, so restoring does not write back.
     */
    override fun mapViewSetAutoSaveMapState() {
        isIgnoreScale = false
        restoreScale()
        restorePanMode(false)
        isIgnorePanMode = false
    }

    /**
     * An existing graphic-notes layer is reused and only invalidated when loaded. Otherwise layers
     * are created in the project's folder, the first is added to the project and to the scene
     * presenter, and after it loads the map is invalidated and the project saved.
     */
    override fun mapViewPresentGraphicNotesLayer() {
        val graphicNoteLayer = mapView?.layers?.find { layer -> layer is GraphicNoteLayer } as GraphicNoteLayer?
        if (graphicNoteLayer != null) {
            if (graphicNoteLayer.isLoad) mapView?.invalidate(graphicNoteLayer)
            AppReview.onSaveGraphicNoteEvent(castActivity as android.app.Activity?)
            return
        }
        val projectRepo = projectRepo ?: return
        val workingDir = File(projectRepo.projectRepoSource?.pointer ?: "").parent
        val graphicNoteLayers = GraphicNoteItem(workingDir).createLayers()
        // Only the first created layer is used, and it must be a LegendLayerImpl.
        val legendLayer = graphicNoteLayers[0] as LegendLayerImpl
        mapViewAddLegendLayerInProject(legendLayer)
        mapViewScene?.mapScenePresenter?.onAddLegendLayer(legendLayer)
        val layerLoader = LayerLoader(DisposeHelper())
        layerLoader.waitLoad(legendLayer.mapLayer) {
            mapView?.invalidate(it)
            projectRepo.projectRepoSave(ProjectSavingState.Creatable.AFTER_ADD_SOURSE())
            AppReview.onSaveGraphicNoteEvent(castActivity as android.app.Activity?)
        }
    }

    /**
     * The photo location comes from the provider's last result, falling back to the renderer's
     * location, and may be null.
     */
    override fun mapViewPresentCameraCreation() {
        val activity = castActivity ?: return
        val location =
            locationProvider?.result?.location ?: locationRenderer?.location?.location
        val settings = DECameraSettings.DevelopedModule(location)
        CMBasic.openMediaPicker(
            activity as android.app.Activity?,
            settings,
            FileType.PHOTO(true)
        ) { result: DEMediaResult.Success?, error: Int? ->
            when {
                error != null -> {
                    // An error code wins over a result; when neither is set, nothing happens.
                    dialogsController.showInfo(Message(R.string.header_sorry, error))
                }
                result != null -> {
                    mapPresenter?.onCameraFeatureCreation(result)
                }
            }
        }
    }

    override fun mapViewShowMessage(message: String) {
        Toast.makeText(castActivity as Context?, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Every object at the point is packed into a Keeper and opened in ObjectsActivity.
     */
    override fun mapViewShowAllObjects(point: GeoPoint) {
        val context = castActivity
        val intent = Intent(context, ObjectsActivity::class.java)
        val allObjects = CMIdentify.getAllObjects(mapView, point)
        intent.putExtra(
            ObjectsActivity.KEY_INTENT_KEEPER_DETECT_DATA,
            Keeper<Any>(IdentifyData.create(point, allObjects, true))
        )
        startActivity(intent)
    }

    override fun mapViewShowToGPSLocationDialog(message: Message, callback: IView.DialogCallback) {
        dialogsController.showDialog(message, DialogsController.DialogButtons.YES_NO, callback)
    }

    override fun mapViewStopTargetTracking() {
        geometryInfoPresenter?.onNewEvent(GeometryCalloutEvent.TargetNavigatingEndedEvent)
    }

    /**
     * Continues only when fine or coarse location was granted. Request 233 clicks the location
     * button again, and 234 adds a pushpin by GPS when a provider and a renderer exist; any grant
     * then starts tracking without prompts.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val indexFine = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val indexCoarse = permissions.indexOf(Manifest.permission.ACCESS_COARSE_LOCATION)

        if (
            indexFine != -1 && grantResults[indexFine] == PackageManager.PERMISSION_GRANTED
            || indexCoarse != -1 && grantResults[indexCoarse] == PackageManager.PERMISSION_GRANTED
        ) {
            when (requestCode) {
                233 -> controls.getLocationButton()?.performClick()
                234 -> {
                    val provider = locationProvider
                    val renderer = locationRenderer
                    if (provider != null && renderer != null) {
                        mapPresenter?.onAddPushpinByGps(provider, renderer, mapView?.mapStateOrNull)
                    }
                }
            }

            mapViewStartTrack(false)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Restores the location button's manager state only when a bundle exists.
        val state = savedInstanceState ?: return
        controls.getLocationButton()?.locationManager?.also {
            it.onRestoreInstanceState(state)
        }
    }

    /**
     * Rebinds the scene, refreshes the cached manager and symbol, restarts location when a
     * provider exists, and rebinds the callout renderer before sending the resume event.
     */
    override fun onResume() {
        super.onResume()
        mapViewScene?.mapSceneBindView()
        locationManager = mapView?.locationManager
        mapViewSetNavigationSymbol()
        if (locationManager?.locationProvider != null) {
            startLocationManager(true, false)
        }
        locationRenderer?.also {
            geometryInfoPresenter?.setLocationRenderer(it)
        }
        geometryInfoPresenter?.onNewEvent(GeometryCalloutEvent.OnResumeEvent)

        controls.refreshControls()
        mapPresenter?.resume()
        val redactor = featureRedactor
        // When editing, the layer being edited is invalidated. Otherwise, if no track task runs, a
        // track left in storage is finished; output and key are read before the repository is
        // cleared asynchronously.
        if (redactor != null && redactor.isEditMode) {
            redactor.invalidateEditingLayer()
        } else if (LocationTasksService.controller.getTask(TrackLocationTask::class.java) == null) {
            val storageTask = (castActivity?.castApplication as CMBasic.Application?)
                ?.let { mapPresenter?.getTrackGeometryRepository(it) }
            val output = storageTask?.output
            val trackKey = storageTask?.trackKey
            storageTask?.clearRepositoryAsync()
            if (output != null && trackKey != null) {
                mapPresenter?.onTrackDidFinish(output)
            }
        }
        targetView?.onResume()
    }


    /**
     * Standard mode shows the controls and enables pan-off on the map; the toolbar is hidden
     * unless coming from a graphic note. Full mode hides the controls and shows the toolbar, or,
     * after a text graphic note, disables pan-off on the map.
     */
    override fun setScreenMode(mode: ITargetPresenter.ScreenMode, afterGraphicNote: Boolean) {
        when(mode){
            ITargetPresenter.ScreenMode.STANDART_MODE->{
                controls.handleViewMode(true, afterGraphicNote)
                mapView?.setEnablePanOff(true)
                if(!afterGraphicNote) {
                    setToolBarVisible(false)
                }
            }
            ITargetPresenter.ScreenMode.FULL_MODE->{
                controls.handleViewMode(false, afterGraphicNote)
                if(!afterGraphicNote) {
                    setToolBarVisible(true)

                    mapView?.locationManager?.setEnablePanOff(false)
                } else {
                    controls.graphicNoteFragment?.also { fragment ->
                        val drawingType = fragment.state?.type
                        if(drawingType == GraphicNote.TEXT) {
                            mapView?.setEnablePanOff(false)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * The slide-in or slide-out animation runs on the toolbar, and ToolBarVisibilityListener
     * applies the final visibility.
     */
    fun setToolBarVisible(isVisible: Boolean) {
        val animId = if (isVisible) R.anim.top_in_trans_anim else R.anim.top_out_trans_anim
        val animator = AnimationUtils.loadAnimation(context, animId)
        animator.setAnimationListener(ToolBarVisibilityListener(isVisible, this@BasicMapFragment))
        toolbar?.startAnimation(animator)
    }


    /**
     * The redactor state is wrapped in a Keeper even when it is null; restoreFeatureRedactor then
     * finds no state and returns.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        locationManager?.onSaveInstanceState(outState)
        outState.putSerializable(
            KEY_BUNDLE_FEATURE_REDACTOR_STATE,
            Keeper(featureRedactor?.state)
        )
    }

    override fun onPause() {
        super.onPause()
        // The reinit timer is cancelled so a debounced reinit does not fire while paused.
        targetView?.onPause()
        reinitTimer?.cancel()
    }

    /**
     * Only a map drawing layers is shut down. NOTHING is set while both ignore flags are raised,
     * so neither the forced mode nor any resulting scale change is saved; the flags are then
     * restored, and the listener, provider and compass are stopped.
     */
    override fun onStop() {
        super.onStop()
        serviceDataProducer.unregisterReceiver(requireContext())
        mapView?.also { mapView ->
            if (!mapView.isDrawLayers) return@also

            val isIgnoreScale = isIgnoreScale
            val isIgnorePanMode = isIgnorePanMode
            this.isIgnoreScale = true
            this.isIgnorePanMode = true
            geometryInfoPresenter?.onNewEvent(GeometryCalloutEvent.OnStopEvent)
            locationManager?.setPanMode(LocationManager.PanMode.NOTHING)
            this.isIgnoreScale = isIgnoreScale
            this.isIgnorePanMode = isIgnorePanMode
            locationManager = mapView.locationManager.also { locationManager ->
                locationManager?.removeListener(managerListener)
                locationManager?.locationProvider?.stopTrack()
                locationManager?.compassProvider?.stopTrack()
            }
        }
        trackInput?.onParentStop(requireContext())
        targetView?.onStop()
    }

    /**
     * The receiver and the subscription belong to the view; clearing both lets
     * registerBroadCastReceiver register again for the next view.
     */
    override fun onDestroyView() {
        castActivity?.also { activity ->
            broadcastReceiver?.also { activity.unregisterReceiver(it) }
        }
        broadcastReceiver = null
        notificationsSub?.unsubscribe()
        notificationsSub = null

        super.onDestroyView()
    }

    /**
     * Disposes the map's track and location managers and the controls, and detaches the redactor
     * listener.
     */
    override fun onDestroy() {
        featureRedactor?.removeListener()
        mapView?.trackManager?.dispose()
        mapView?.locationManager?.dispose()
        controls.dispose()

        super.onDestroy()
    }

    /**
     * Drops the objects built in onAttach, which builds them again on the next attach.
     */
    override fun onDetach() {
        trackInput = null
        targetView = null
        panModeRepository = null
        resourceRepository = null

        super.onDetach()
    }

    /**
     * Logs which kind of track started, then informs the presenter, the callout and the controls.
     */
    override fun onCreateTrack(trackType: TrackType) {
        if (trackType == TrackType.POLYGON) {
            CMBasic.logEvent("main_window_click_gpspolygon_start")
        } else {
            CMBasic.logEvent("main_window_click_gpstrack_start")
        }

        mapPresenter?.onCreateTrack()
        geometryInfoPresenter?.onNewEvent(GeometryCalloutEvent.CreateTrackEvent)
        controls.refreshControls()
    }

    /**
     * Each read creates a new random id.
     */
    override val trackId: String get() = UUID.randomUUID().toString()

    override fun onStopTrack() {
        val presenter = targetView?.targetPresenter
        presenter?.onTrackStateDidChange(false)
        geometryInfoPresenter?.onNewEvent(GeometryCalloutEvent.TrackStoppedEvent)
        controls.refreshControls()
    }

    override fun onSaveTrack(output: StorageOutput) {
        mapPresenter?.onTrackDidFinish(output)
    }

    /**
     * The type menu appears only when creating polygons by track is enabled; otherwise a line
     * track starts at once.
     */
    override fun showTrackTypeChooser(types: Collection<TrackType>) {
        if ((CMBasic.settings as? ISettingsManager)?.isCreatingPolygonByTrack() == true) {
            controls.presentTrackLineMenu(types)
        } else {
            trackInput?.onChooseTrackType(TrackType.LINE)
        }
    }

}
