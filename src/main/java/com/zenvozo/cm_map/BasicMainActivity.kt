/*
 * Base map screen that hosts a map fragment and a menu fragment in a drawer, plus search and
 * graphic-note fragments, and hands most work to a MapScenePresenter. onCreate builds the panel
 * helper and presenter, unwraps any saved state, and attaches the search and note fragments.
 * onFirstLoad adds the map and menu, onLoad feeds intent data to the presenter, and the first
 * onStart opens the layers. Saved state is packed whole into one Keeper under a single bundle key,
 * and getSavedInstanceState unpacks it and caches the result in savedBundle. Activity results,
 * search output, feature-info and menu callbacks reach the map through mapListener, which is null
 * whenever the drawer content is not a BasicMapFragment.
 */
package com.zenvozo.cm_map

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.ui.controll.drawer.DrawerSettings
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.carrymap.controls.LayerLoader
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.controls.ui.panel.PanelHelper
import com.zenvozo.carrymap.controls.ui.panel.StatePanelHelper
import com.zenvozo.carrymap.debuglog.DebugLog
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.track.TrackContract
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.CameraInput
import com.zenvozo.cm_basic.CurrentMapData
import com.zenvozo.cm_basic.ILegendLayersRepository
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_editable_layers_list.EditableLayersList
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.Notifications
import com.zenvozo.cm_menu.BasicMenuFragment
import com.zenvozo.cm_menu.DrawerActivity
import com.zenvozo.cm_menu.IMenuParent
import com.zenvozo.cm_recent.Recent
import com.zenvozo.cm_search.Search
import com.zenvozo.cm_search.SearchFragment
import com.zenvozo.cm_symbology.LayerPropertiesActivity
import com.zenvozo.cm_target.ITargetPresenter
import com.zenvozo.cm_target.TrackUtils
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.cmprj.Workspace
import com.zenvozo.cmstandard_creation_info.FeatureCreation
import com.zenvozo.cmstandard_project_session.IProjectRepository
import com.zenvozo.cmstandard_project_session.ProjectCreateResult
import com.zenvozo.cmstandard_project_session.ProjectSavingState
import com.zenvozo.graphic_notes.GraphicNoteFragment
import com.zenvozo.graphic_notes.GraphicNoteRow
import com.zenvozo.graphic_notes.GraphicNoteTextParent
import com.zenvozo.graphic_notes.IGraphicNoteActivity
import com.zenvozo.graphic_notes.PannableViewGroup
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.io.File

/**
 * Subclasses choose the concrete map and menu fragments through createMap and createMenu, and both
 * are added on first load.
 */
@Layout(drawerLayoutName = "act_main_drawer_layout", layoutName = "act_main")
abstract class BasicMainActivity<TMenu : BasicMenuFragment, TMap : BasicMapFragment> : DrawerActivity<TMenu, TMap, CMBasic.Application<*, *>>(),
        IMapScene, IMenuParent, ILegendLayersRepository, IProjectRepository, TrackContract.ITrackActivity, Search.IOutput, IGraphicNoteActivity,
        EditableLayersList.IHelper, FeatureInfo.IActivity {

    companion object {
        /**
         * Each key below starts with the class name, so its extras and bundle entries cannot clash
         * with keys from other classes.
         */
        private val TAG: String = BasicMainActivity::class.java.name

        /**
         * Intent action handled in onNewIntent: the intent's project source and layers are read
         * again and opened on the existing screen.
         */
        val KEY_ACTION_ADD_LAYERS: String = "$TAG.key_action_add_layers"
        /**
         * getIntentData looks for this key in the saved bundle first and falls back to the intent
         * extra.
         */
        val KEY_INTENT_PROJECT_SOURCE: String = "$TAG.key_intent_project_source"
        /**
         * Holds a Keeper whose polled value is taken as the legend layer list. It is read from
         * saved state first, then from the intent.
         */
        val KEY_INTENT_LAYERS_KEEPER: String = "$TAG.key_intent_layers_keeper"
        /**
         * Copied into IntentData through setIsFromAddMode, false when the extra is absent.
         */
        val KEY_INTENT_IS_FROM_ADD_MODE: String = "$TAG.key_intent_is_from_add_mode"
        /**
         * Intent action handled in onNewIntent by showInfo(intent), which presents a detected
         * feature.
         */
        val KEY_ACTION_SHOW_INFO: String = "$TAG.key_action_show_info"
        /**
         * Extra holding a Keeper. Only a polled value that is a DetectRow is presented, and
         * anything else is ignored.
         */
        val KEY_INTENT_DETECT_ROW_KEEPER: String = "$TAG.key_intent_detect_row_keeper"
        /**
         * After onSaveInstanceState this is the only entry left in the outgoing bundle. Its Keeper
         * wraps a clone of everything saved.
         */
        private val KEY_BUNDLE_KEEPER_STATE: String = "$TAG.key_bundle_keeper_state"
    }

    /**
     * Created at the start of onCreate, before super.onCreate. Outside callers can read it but not
     * replace it.
     */
    var panelHelper: PanelHelper? = null
        private set
    /**
     * Created in onCreate, and again in onRestoreInstanceState if it is still null. It is unbound
     * in onDestroy.
     */
    final override var mapScenePresenter: MapScenePresenter? = null
        private set

    var graphicNoteTextParent: GraphicNoteTextParent? = null
    var graphicNoteTextPanView: PannableViewGroup? = null
    var graphicNoteArea: RelativeLayout? = null

    var searchFrameLayout: View? = null
    private var searchFragment: SearchFragment? = null
    var graphicNoteFrameLayout: View? = null
    private var graphicNoteFragment: GraphicNoteFragment? = null

    /**
     * Bundle unpacked from the Keeper, cached so later calls return it ahead of any bundle passed
     * in. onSaveInstanceState resets it to null.
     */
    private var savedBundle: Bundle? = null
    /**
     * True until the first onStart. Intent data is therefore read in onLoad and layers are opened
     * only once per instance, not on every return to the screen.
     */
    private var isCreateInstanceState: Boolean = true

    /**
     * False when no map fragment is currently shown.
     */
    val isTargetStarted: Boolean
        get() {
            val mapFragment = mapListener
            return mapFragment != null && mapFragment.isTargetStarted
        }

    /**
     * Any exception thrown while reading the drawer content is swallowed and yields null. Most
     * callers use safe calls, so a missing map turns their work into a no-op.
     */
    val mapListener: BasicMapFragment?
        get() {
            var mapFragment: BasicMapFragment? = null
            try {
                val fragment = drawerHelper.content
                if (fragment is BasicMapFragment)
                    mapFragment = fragment
            } catch (ignored: Exception) {
            }

            return mapFragment
        }

    /**
     * Wraps the current map fragment's view in a new MapViewStorage on each read.
     */
    val mapViewStorage: MapViewStorage?
        get() {
            val mapFragment = mapListener
            return if (mapFragment != null) MapViewStorage(mapFragment.mapView) else null
        }

    /**
     * The panel helper and presenter must exist before super.onCreate. The bundle passed to super
     * is the unpacked one, so the base class sees the real saved entries rather than the single
     * Keeper key.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        panelHelper = StatePanelHelper(this, R.id.act_main_sliding_up_panel, R.id.act_main_frm_content_panel).apply {
            customDefaultPanelSize = ADE.getDimensionPixelSize(R.dimen.callout_header_height)
        }
        mapScenePresenter = MapScenePresenter(this)

        DebugLog.loginInFile("onCreate")
        var bundle = savedInstanceState
        bundle = getSavedInstanceState(bundle)
        super.onCreate(bundle)
        val transaction = supportFragmentManager.beginTransaction()
        // Each fragment is found by its class-string tag. It is reused if present and added;
        // otherwise a new one replaces the frame content. Both fragments go through one
        // transaction committed at the end.
        var fragment = supportFragmentManager.findFragmentByTag(SearchFragment::class.java.toString())
        searchFragment = if (fragment is SearchFragment) fragment else null
        if (searchFragment == null || !searchFragment!!.isAdded) {
            searchFragment = SearchFragment()
            transaction.replace(R.id.act_main_search_frame, searchFragment!!, SearchFragment::class.java.toString())
        }
        // The frame views found in onFindViews are handed to the fragments.
        searchFragment!!.frameLayout = searchFrameLayout
        fragment = supportFragmentManager.findFragmentByTag(GraphicNoteFragment::class.java.toString())
        graphicNoteFragment = if (fragment is GraphicNoteFragment) fragment else null
        if (graphicNoteFragment == null || !graphicNoteFragment!!.isAdded) {
            graphicNoteFragment = GraphicNoteFragment()
            transaction.replace(R.id.act_main_graphic_note_frame, graphicNoteFragment!!, GraphicNoteFragment::class.java.toString())
        }
        graphicNoteFragment!!.frameLayout = graphicNoteFrameLayout
        transaction.commit()
    }

    /**
     * Lookup order is the cached savedBundle, then the Bundle polled from the Keeper under
     * KEY_BUNDLE_KEEPER_STATE (which is then cached), then the passed bundle itself. When the
     * passed bundle has no Keeper or the Keeper holds no Bundle, that bundle is returned
     * unchanged. Null comes back only when both the cache and the argument are null. A second call
     * returns the cached bundle without reading the Keeper again.
     */
    private fun getSavedInstanceState(savedInstanceState: Bundle?): Bundle? {
        if (savedBundle != null)
            return savedBundle
        if (savedInstanceState != null) {
            val keeper = savedInstanceState.getSerializable(KEY_BUNDLE_KEEPER_STATE)
            if (keeper is Keeper<*>) {
                val o = keeper.poll(true)
                savedBundle = if (o is Bundle) o else null
            }
            return savedBundle ?: savedInstanceState
        }
        return savedBundle
    }

    override fun getActivityIntent(): Intent {
        return intent
    }

    override fun onFindViews() {
        super.onFindViews()
        panelHelper?.onFindViews()
        graphicNoteTextParent = findViewById(R.id.graphic_note_text_parent)
        graphicNoteTextPanView = findViewById(R.id.act_main_graphic_note_text_pan_view)
        graphicNoteArea = findViewById(R.id.act_main_graphic_note_area)
        searchFrameLayout = findViewById(R.id.act_main_search_frame)
        graphicNoteFrameLayout = findViewById(R.id.act_main_graphic_note_frame)
        // Alpha 51 of 255 gives the drawer scrim 20% black.
        drawerLayout?.setScrimColor(Color.argb(51, 0, 0, 0))

    }

    override fun onSetListeners() {
        super.onSetListeners()
        panelHelper?.onSetListeners()
    }

    /**
     * The map and menu are added in one transaction. The menu gets the map as its target fragment,
     * so it can address the map directly.
     */
    override fun onFirstLoad() {
        super.onFirstLoad()

        val transaction = supportFragmentManager.beginTransaction()
        val mapFragment = createMap()
        transaction.replace(R.id.act_main_frm_content, mapFragment, BasicMapFragment::class.java.name)
        val menuFragment = createMenu()
        menuFragment.setTargetFragment(mapFragment, 0)
        transaction.replace(R.id.act_main_frm_first_menu, menuFragment, BasicMenuFragment::class.java.name)
        transaction.commit()
    }

    override fun onLoad(savedInstanceState: Bundle?) {
        super.onLoad(savedInstanceState)
        // Runs only on the first creation path. Later loads keep the presenter's existing intent
        // data.
        if (isCreateInstanceState) {
            val data = getIntentData(intent, savedInstanceState)
            mapScenePresenter?.intentData = data
        }
    }

    override fun onStart() {
        super.onStart()
        menuParentBindView()
        // Opens layers once; the flag is then cleared. Later onStart calls only rebind the
        // presenter to the current map view.
        if (isCreateInstanceState) {
            mapScenePresenter?.openLayers()
            isCreateInstanceState = false
        }
    }

    override fun onResume() {
        super.onResume()
        mapScenePresenter?.resume()
    }

    override fun onPause() {
        super.onPause()
        // Each pause saves the project with the before-sleep state before the presenter pauses.
        projectRepoSave(ProjectSavingState.BEFORE_SLEEP_SCREEN())
        mapScenePresenter?.pause()
    }

    override fun onBackPressed() {
        // The map presenter gets the back press only while the drawer menu is closed and the panel
        // is neither expanded nor anchored. The scene presenter and super are called in every
        // case.
        if (!drawerHelper.isShowMenu) {
            if (panelHelper?.panelState != SlidingUpPanelLayout.PanelState.EXPANDED &&
                    panelHelper?.panelState != SlidingUpPanelLayout.PanelState.ANCHORED) {
                val map = mapListener
                if (map != null) {
                    val presenter = map.mapViewPresenter
                    presenter?.onBackPressed()
                }
            }
        }
        mapScenePresenter?.onBackPressed()
        super.onBackPressed()
    }

    /**
     * Writes a copy of the legend layers and the project pointer into the intent; the pointer is
     * an empty string when there is no project source.
     */
    fun setupCurrentMapData(intent: Intent) {
        val data = CurrentMapData()
        data.legendLayers = ArrayList(legendLayers)
        data.projectPointer = projectRepoSource?.pointer ?: ""
        CurrentMapData.serializer.serialize(data, intent)
    }

    override val legendLayers: List<LegendLayerImpl>
        get() {
        val result = mapScenePresenter?.legendLayers
        return result ?: emptyList()
    }

    override val mapSceneActivity: BasicActivity<*> get() = this

    override val mapSceneMap: IMapView? get() = mapListener

    override val mapSceneMenu: BasicMenuFragment? get() = drawerHelper?.firstMenu

    abstract fun createMap(): TMap

    abstract fun createMenu(): TMenu

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Layers are wrapped in a Keeper, and the project source is saved only when its file
        // exists.
        outState.putSerializable(KEY_INTENT_LAYERS_KEEPER, Keeper(mapScenePresenter?.legendLayers))
        if(mapScenePresenter?.isProjectFileExists() == true)
            outState.putSerializable(KEY_INTENT_PROJECT_SOURCE, mapScenePresenter?.projectSource)
        // The whole state is moved into a Keeper, only the keeper stays in the bundle
        val bundle = outState.clone() as Bundle
        outState.clear()
        outState.putSerializable(KEY_BUNDLE_KEEPER_STATE, Keeper(bundle))
        // Clearing the cache makes the next getSavedInstanceState read the freshly saved Keeper
        // instead of an older bundle.
        savedBundle = null
    }

    /**
     * The incoming bundle is unpacked the same way as in onCreate and passed to super. Legend
     * layers are then restored from the layers Keeper.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        val bundle = getSavedInstanceState(savedInstanceState)
        val state = bundle ?: savedInstanceState
        super.onRestoreInstanceState(state)
        if (mapScenePresenter == null) {
            mapScenePresenter = MapScenePresenter(this)
        }
        val data = bundle ?: return
        val keeper = data.getSerializable(KEY_INTENT_LAYERS_KEEPER)
        // Nothing is restored when the key is missing or its value is not a Keeper.
        if(keeper == null || !(keeper is Keeper<*>) || mapScenePresenter == null)
            return
        val list = keeper.poll(true)
        // A polled value that is not a List resets the presenter to an empty layer list.
        mapScenePresenter!!.legendLayers = if (list is List<*>) list as List<LegendLayerImpl> else ArrayList()
    }

    override fun onCreateDrawerSettings(): DrawerSettings {
        return DrawerSettings(R.id.act_main_frm_first_menu, R.id.act_main_frm_content, 0, R.string.act_main_drawer_open, R.string.act_main_drawer_close)
    }

    /**
     * The presenter is rebound first, since the map view may have changed while another screen was
     * in front. A QR result takes priority and ends handling once it is logged and broadcast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        menuParentBindView()

        val qr = FeatureInfo.getQR(requestCode, resultCode, data)
        if(qr != null) {
            CMBasic.logEvent("identify_feature_qr_code")
            Notifications.QR_DID_RECEIVE().send(qr)
            return
        }

        when (requestCode) {
            // Request code 1 is forwarded to the map fragment with its result code only.
            1 -> mapListener?.handleOnActivityResult(requestCode, resultCode)
            3 -> {
                // For request code 3, nothing happens unless the result is RESULT_OK.
                if (resultCode != Activity.RESULT_OK) return
                val layer = data?.getSerializableExtra(LayerPropertiesActivity.KEY_INTENT_MAP_LAYER) as? GPKGMapLayer
                val mapView = mapListener?.mapView
                mapView?.invalidate(layer)


                // If a pending feature-creation record exists and names a legend layer, drawing
                // starts on that layer with the same creation data.
                val createData = FeatureCreation.InitData.extract()
                if(createData != null) {
                    createData.legendLayerImpl?.apply {
                        mapSceneMap?.mapViewPresenter?.startDraw(this, createData)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mapListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override val menuParentProjectRepo: IProjectRepository? get() {
        return this
    }

    override fun menuParentOnRemoveLayer(legendLayer: LegendLayerImpl) {
        mapScenePresenter?.onRemoveLayer(legendLayer)
    }

    /**
     * The presenter reorders a mutable copy of the list first, and only then is the map told to
     * swap its layers.
     */
    override fun menuParentInvalidatePriority(legendLayers: List<LegendLayerImpl>) {
        mapScenePresenter?.invalidatePriority(legendLayers.toMutableList())
        mapListener?.mapListenerOnExchangeLayers()
    }

    /**
     * Rebinds the presenter to this activity and refreshes its map storage. It runs in onStart,
     * onActivityResult, onNewIntent and addLayerByWear, so the presenter works on the current map
     * view.
     */
    override fun menuParentBindView() {
        mapScenePresenter?.bindView(this)
        mapScenePresenter?.mapViewRepository = mapViewStorage
    }

    override val projectRepoSource: ProjectSource? get() {
        return mapScenePresenter?.projectSource
    }

    override val projectRepoWorkspace: Workspace? get() {
        return mapScenePresenter?.projectWorkspace
    }

    override fun getProjectRepoFileExists(): Boolean {
        return mapScenePresenter?.isProjectFileExists() == true
    }

    /**
     * The project name goes into the recent-projects preferences only when the project file
     * exists, stored as an empty string if there is no source. The save itself is always
     * delegated.
     */
    override fun projectRepoSave(state: ProjectSavingState) {
        if(mapScenePresenter?.isProjectFileExists() == true) {
            val editor = getSharedPreferences(Recent.OPEN_RECENT, Context.MODE_PRIVATE).edit()
            editor.putString(CMMap.shared.RECENT_PROJECT_NAME, projectRepoSource?.name ?: "").apply()
        }

        mapScenePresenter?.saveProject(state)
    }

    override fun projectRepoRename(newName: String) {
        mapScenePresenter?.renameProject(newName)
    }

    override fun projectRepoStopAutoSaving() {
        mapScenePresenter?.onAddLayer()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        mapListener?.handleOnWindowFocusChanged(hasFocus)
    }

    override fun onDestroy() {
        mapScenePresenter?.unbindView()
        super.onDestroy()
    }

    fun addLayerByWear(legendLayer: LegendLayerImpl) {
        menuParentBindView()
        mapScenePresenter?.addLayerByWear(legendLayer)
    }

    /**
     * Saved state takes precedence over the intent for both the project source and the layers
     * Keeper. With a null state, as from onNewIntent, everything comes from the intent. The flags
     * default to false when their extras are absent.
     */
    private fun getIntentData(intent: Intent, state: Bundle?): IntentData {
        val result = IntentData()
        var source = if(state != null) state.getSerializable(KEY_INTENT_PROJECT_SOURCE) else null
        if(source == null)
            source = intent.getSerializableExtra(KEY_INTENT_PROJECT_SOURCE)

        val stateKeeper = if (state != null) state.getSerializable(KEY_INTENT_LAYERS_KEEPER) else null
        var keeper = if(stateKeeper is Keeper<*>)
            stateKeeper as Keeper<*>
        else
            intent.getSerializableExtra(KEY_INTENT_LAYERS_KEEPER) as? Keeper<*>

        if (source is ProjectSource) {
            result.projectSource = source
        }

        result.featureCreationData = FeatureCreation.InitData.extract()
        result.setNeedDrawFeature(intent.getBooleanExtra("CatalogFlow.key_intent_is_need_draw_feature", false))
        result.setTrackRestoreActivity(intent.getBooleanExtra(TrackUtils.KEY_INTENT_IS_TRACK_RESTORE, false))
        result.setIsFromAddMode(intent.getBooleanExtra(KEY_INTENT_IS_FROM_ADD_MODE, false))

        // Only a polled List is used as the legend layers; any other value leaves them unset.
        val data = keeper?.poll()
        if (data is List<*>) {
            result.legendLayers = data as List<LegendLayerImpl>
        }

        return result
    }

    /**
     * Plays a slide-right transition and rebinds the presenter, then dispatches on the intent
     * action. Other actions are ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        overridePendingTransition(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right)
        DebugLog.loginInFile("onNewIntent")
        menuParentBindView()
        when (intent.action) {
            KEY_ACTION_ADD_LAYERS -> {
                val data = getIntentData(intent, null)
                mapScenePresenter?.openLayers(data)
            }
            KEY_ACTION_SHOW_INFO -> {
                showInfo(intent)
            }
        }
    }

    /**
     * When the search view has results, it is switched to the presented view type and the keyboard
     * is hidden. The drawer then shows the content and the row from the Keeper is presented
     * without the search flag.
     */
    private fun showInfo(intent: Intent) {
        if(searchFragment?.searchViewHasResults == true) {
            searchFragment?.searchViewApplyViewType(Search.UIData.ViewType.presented, false, null)
            searchFragment?.searchViewSetKeyboardHidden(true)
        }
        drawerHelper?.showContent()

        val keeper = intent.getSerializableExtra(KEY_INTENT_DETECT_ROW_KEEPER)
        if(keeper == null || keeper !is Keeper<*>) return
        val data = keeper.poll(true)
        presentDetectRow(if (data is DetectRow) data else null, false)
    }

    /**
     * The map's "MENU" control is shown when button mode is enabled and no animation is starting.
     * It is hidden when button mode is disabled as an animation starts. The other two combinations
     * leave its visibility unchanged.
     */
    override fun searchOutputHandleButtonMode(buttonModeEnabled: Boolean, animationStarting: Boolean) {
        val map = mapListener ?: return
        val menu = map.mapViewControls?.constrainedControls?.get("MENU") ?: return
        val view = menu.view ?: return
        if (buttonModeEnabled) {
            if (!animationStarting) view.visibility = View.VISIBLE
        } else if (animationStarting) {
            view.visibility = View.GONE
        }
    }

    override fun searchOutputPresentFeature(feature: DetectRow) {
        presentDetectRow(feature, true)
    }

    override fun searchOutputPresentGeoPoint(geoPoint: GeoPoint) {
        showInfo(geoPoint, null)
    }

    /**
     * The camera moves only if the map has a state, a camera input can be built from the row, and
     * target mode is off; pan mode is then reset. Graphic note rows stop after the camera move.
     * Other rows also get the panel, an info marker, a flash of their geometry and panel content.
     */
    private fun presentDetectRow(detectRow_: DetectRow?, fromSearch: Boolean) {
        val detectRow = detectRow_ ?: return
        val map = mapListener?.mapView
        val mapState = map?.mapStateOrNull

        val input = CameraInput.create(detectRow)
        if (mapState != null && input != null && !isTargetStarted)
            mapListener?.mapView?.setMapCamera(MapPresenter.createMapCamera(input, mapState), true)
                    .also { mapListener?.resetPanMode() }

        if (detectRow is GraphicNoteRow) return

        mapListener?.mapViewShowPanel()

        // Uses the label point in the map's spatial reference when a map state exists, and falls
        // back to the row's own label point otherwise or when that lookup gives null.
        val labelPoint = (if (mapState != null) detectRow.getLabelPoint(mapState.spatialReference) else null) ?: detectRow.labelPoint

        mapListener?.mapViewPutMarker(CMMap.MARKER_INFO_ID, labelPoint)
        if (input != null)
            mapListener?.flash(input.geometry)

        mapListener?.mapViewFillPanelOnShow(detectRow, labelPoint, fromSearch, false)
    }

    /**
     * A null scale keeps the map's current planar scale. The camera moves only when a map state
     * exists, but the marker and coordinates are shown in any case.
     */
    private fun showInfo(geoPoint: GeoPoint, scale: Double?) {
        drawerHelper?.showContent()
        mapListener?.mapViewPutMarker(CMMap.MARKER_INFO_ID, geoPoint)
        val mapState = mapListener?.mapView?.mapStateOrNull
        mapState?.let { state -> mapListener?.mapView?.setMapCamera(MapCamera(geoPoint, scale ?: state.getPlanarScale(), MapCamera.ScaleType.PLANAR), true) }
        mapListener?.showCoordinates(geoPoint)
    }


    override val editableLayersListHelperLayersRepo: ILegendLayersRepository? get() {
        return this
    }

    /**
     * The layer is added to the presenter first. Saving, the add-feature reset in full-screen
     * target mode, and completion all wait until the loader reports the layer loaded. When the
     * layer has no mapLayer the method returns right after adding, and completion is not invoked.
     */
    override fun editableLayersListHelperAddCreateNewResult(layer: LegendLayerImpl, completion: () -> Unit) {
        mapScenePresenter?.addLegendLayer(layer)
        mapScenePresenter?.onAddLegendLayer(layer)

        val loader = LayerLoader(DisposeHelper())
        loader.waitLoad(layer.mapLayer ?: return) {
            mapListener?.mapView?.invalidate(it)
            projectRepoSave(ProjectSavingState.Creatable.AFTER_ADD_SOURSE())
            val screenMode = mapListener?.mapViewPresenter?.targetPresenter?.getScreenMode()
            if (screenMode == ITargetPresenter.ScreenMode.FULL_MODE) {
                mapListener?.targetFeatureView?.setAddFeature(false)
            }
            completion()
        }
    }

    override val featureInfoActivity: BasicActivity<*> get() {
        return this
    }

    override val featureInfoPanelHelper: PanelHelper? get() {
        return panelHelper
    }

    /**
     * Zooming to features is allowed only while target mode is not running.
     */
    override val featureInfoZoomAllowed: Boolean get() {
        return !isTargetStarted
    }

    override val featureInfoBottomView: View? get() {
        return findViewById(R.id.frg_map_bottom_menu)
    }

    /**
     * Saving with the graphic-note creation state yields a ProjectCreateResult. The completion
     * gets the parent directory of its file, or null when the result is not WithFile or has no
     * file.
     */
    override fun graphicNoteActivityProvideDirectory(completion: (File?) -> Unit) {
        projectRepoSave(ProjectSavingState.Creatable.GRAPHIC_NOTE_CREATION { result: ProjectCreateResult -> completion((result as? ProjectCreateResult.WithFile)?.file?.parentFile) })
    }

    override fun mapSceneShowGeoPointInfo(geoPoint: GeoPoint, scale: Double?) {
        showInfo(geoPoint, scale)
    }
}
