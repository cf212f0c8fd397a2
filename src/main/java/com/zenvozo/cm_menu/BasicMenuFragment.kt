/*
 * Runs a navigation-drawer legend for the map: a RecyclerView of map layers with drag reordering,
 * the project name with inline renaming, a coordinate-system line and a footer of app-wide
 * actions. Subclasses supply the menu, the per-layer actions factory and a map view repository,
 * while a MenuPresenter built in onCreate takes user events (layer clicks, moves, deletes, name
 * edits) and calls back into public methods such as updateLayers, addLegendLayer and
 * setProjectName. Views are bound in onFindViews, configured in onPostFindViews and wired in
 * onSetListeners. Listeners added there to the MapView found in the activity window refresh the
 * footer, the add-layer button and the coordinate text as the map draws, loads or removes layers.
 * Each ILifecycleView in subViews receives the fragment's lifecycle and activity-result callbacks,
 * and results from child activities invalidate the map or are passed on as notifications.
 */
package com.zenvozo.cm_menu

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.GestureDetectorCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.ade.core.util.ui.UiUtils
import com.zenvozo.ade.ui.dialog.InfoDialog
import com.zenvozo.ade.ui.gesture.DispatchGestureListener
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.ade.ui.screen.event.back.BackEvent
import com.zenvozo.ade.ui.screen.event.back.OnBackListener
import com.zenvozo.ade.ui.screen.event.dispatch.DispatchEvent
import com.zenvozo.ade.ui.screen.event.dispatch.OnDispatchListener
import com.zenvozo.ade.ui.view.edit.EditText
import com.zenvozo.broadcast.FEATURES_DID_REMOVE
import com.zenvozo.broadcast.Notification
import com.zenvozo.carrymap.controls.core.action.ActionsFactory
import com.zenvozo.carrymap.controls.core.action.model.DeleteFeaturesAction
import com.zenvozo.carrymap.controls.core.action.model.InfoAction
import com.zenvozo.carrymap.controls.core.action.model.ShareAction
import com.zenvozo.carrymap.controls.core.action.model.ZoomAction
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.controls.core.search.model.DetectData
import com.zenvozo.carrymap.controls.ui.action.ActionMenu
import com.zenvozo.carrymap.debuglog.DebugLog
import com.zenvozo.carrymap.dialog.model.ChooseItem
import com.zenvozo.carrymap.mvp.view.ILifecycleView
import com.zenvozo.carrymap.sdk.detected.DetectResult
import com.zenvozo.carrymap.sdk.detected.IPager
import com.zenvozo.carrymap.sdk.detected.Pager
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.sdk.util.FindViewDirection
import com.zenvozo.carrymap.sdk.util.findView
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.RenderListener
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleLayerListener
import com.zenvozo.carrymap.sdk.view.map.listener.StateListener
import com.zenvozo.cm_about_app.AboutActivity
import com.zenvozo.cm_about_map.LayerInfoActivity
import com.zenvozo.cm_app_base.MainNotifications
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.DeleteAction
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_basic.IMapViewRepository
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_dialog.DialogsController
import com.zenvozo.cm_dialog.IView
import com.zenvozo.cm_icons.DefaultIcons
import com.zenvozo.cm_icons.SimpleIconName
import com.zenvozo.cm_legend.LayerVisibilityManager
import com.zenvozo.cm_legend.LegendInnerActivity
import com.zenvozo.cm_objects.ObjectsActivity
import com.zenvozo.cm_share.FormatLayerType
import com.zenvozo.cm_share.GPXFields
import com.zenvozo.cm_share.IShareAccessory
import com.zenvozo.cm_share.ShareDialogController
import com.zenvozo.cm_share.ShareGpkgInput
import com.zenvozo.cm_share.ShareGpkgItemsLoader
import com.zenvozo.cm_symbology.LayerPropertiesActivity
import com.zenvozo.cm_track_journal.TrackJournalActivity
import com.zenvozo.cm_track_journal.TrackJournalFragment
import com.zenvozo.cmstandard_project_session.ProjectSavingState
import com.zenvozo.cmstandard_settings.SettingsActivity
import com.zenvozo.graphic_notes.GraphicNoteLayer
import com.zenvozo.graphic_notes.GraphicNotePager
import com.zenvozo.graphic_notes.GraphicNoteShowAllAction
import com.zenvozo.threading.BackgroundThread
import com.zenvozo.threading.MainThread
import com.zenvozo.web_utils.util.WebUtils

import java.io.File
import java.io.Serializable

@Layout(layoutName = "frg_legend")
abstract class BasicMenuFragment : BasicFragment<BasicActivity<*>>(),
    OnDispatchListener,
    OnBackListener,
    InfoAction.Handler<LegendLayerImpl>,
    ZoomAction.Handler<LegendLayerImpl>,
    DeleteAction.Handler<LegendLayerImpl>,
    DeleteLayerFromDevice.Handler,
    LayerPropertiesAction.Handler<LegendLayerImpl>,
    ShareAction.Handler<LegendLayerImpl>,
    GraphicNoteShowAllAction.Handler<LegendLayerImpl>,
    DeleteFeaturesAction.Handler<LegendLayerImpl>,
    ResetLayerVisibilityAction.Handler<LegendLayerImpl>,
    IShareAccessory {

    /**
     * Registered in onCreateView and launched by the track-journal footer item; while it is still
     * null, that launch is skipped.
     */
    var startTrackJournalForResult: ActivityResultLauncher<Intent>? = null
    /**
     * Holds the brand app name until setProjectName replaces it, and it is the text that the
     * rename editor copies from.
     */
    var projectTextView: TextView? = null
        private set
    var projectEditText: EditText? = null
        private set
    var editTextButton: ImageView? = null
        private set
    var contentListView: RecyclerView? = null
        private set
    /**
     * Created in onFragmentCreate and nulled in onDestroyView; its collection is the legend order
     * that the drag callback, the footer and onSaveInstanceState read.
     */
    var contentAdapter: LegendAdapter? = null
        private set
    var addLayer: View? = null
        private set
    var projectDetails: View? = null
        private set
    var projectDetailsIcon: ImageView? = null
        private set
    var coordinateSystemTextView: TextView? = null
        private set
    private var actionMenu: ActionMenu<LegendLayerImpl>? = null
    /**
     * The single base-layer entry. addLegendLayer swaps it out when a new base layer arrives, and
     * the footer and the conflict dialog check it.
     */
    private var baseLayer: LegendLayerImpl? = null
    private var webUtils: WebUtils? = null
    /**
     * Kept so that onDestroyView can unregister the same receiver that onSetListeners registered.
     */
    private var connectionReceiver: BroadcastReceiver? = null

    /**
     * Passed to LegendAdapter together with actions when the adapter is built in onFragmentCreate.
     */
    abstract val menu: CMMenu

    abstract val actions: ActionsFactory<LegendLayerImpl>

    /**
     * Called on every map draw start, so the presenter always gets a repository for the MapView
     * that is drawing.
     */
    abstract fun createMapViewRepo(mapView: MapView): IMapViewRepository

    /**
     * Casts castActivity, so a host activity that is not a BasicActivity throws here.
     */
    override val act: BasicActivity<*>
        get() = castActivity as BasicActivity<*>

    override val disposeBag: DisposeHelper
        get() = disposeHelper

    /**
     * Child views that receive findViews, listeners, resume, pause, activity results and
     * destroyView from this fragment; cleared in onDetach.
     */
    private val subViews = arrayListOf<ILifecycleView>()

    fun getMapView(): MapView? {
        // Looks up a MapView in the activity's window view tree, searching downward; it is null
        // when the fragment is not attached or no window is present.
        return activity?.window?.decorView?.findView(MapView::class.java, FindViewDirection.DOWN)
    }

    /**
     * Null when the host activity does not implement IMenuParent, in which case every
     * getParent()?. call does nothing.
     */
    fun getParent() = activity as? IMenuParent

    fun getSubViews() = subViews

    private var gestureDetector: GestureDetectorCompat? = null
    private var presenter: MenuPresenter? = null
    /**
     * Set when add-layer is tapped and cleared on each onStart. If the fragment then stops while
     * it is still true, onStop switches the drawer back to content, for example when the add-layer
     * flow opens another screen.
     */
    private var isCloseWhenStop = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so presenter, adapter state and
        // baseLayer survive while the views are rebuilt.
        retainInstance = true
        // The presenter is only built when the parent exposes a project repository; otherwise it
        // stays null and every presenter?. call is a no-op.
        getParent()?.menuParentProjectRepo?.run {
            presenter = MenuPresenter(
                this@BasicMenuFragment,
                LayerVisibilityManager(requireContext())
            ).apply {
                // The visibility interactor works on the background thread and uses the parent's
                // project repository (this@run).
                legendLayerVisibilityInteractor =
                    LegendLayerVisibilityInteractor(
                        BackgroundThread.getInstance(),
                        this@run
                    )
            }
            actionMenu = ActionMenu<LegendLayerImpl>()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered during view creation, before the fragment is started, because the Activity
        // Result API rejects registration once it has started. On RESULT_OK the drawer shows its
        // content even if no data came back; only an intent carrying a StorageOutput extra is
        // broadcast as TRACK_JOURNAL_DID_FINISH.
        startTrackJournalForResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
                result?.takeIf { it.resultCode == Activity.RESULT_OK }?.also {
                    getParent()?.drawerHelper?.showContent()
                }?.data?.let { intent ->
                    val output =
                        intent.getSerializableExtra(TrackJournalFragment.KEY_INTENT_OUTPUT) as StorageOutput?
                            ?: return@registerForActivityResult
                    Notifications.TRACK_JOURNAL_DID_FINISH().send(output)
                }
            }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Each start clears the flag, so only an add-layer tap made after this start can close the
        // drawer on stop.
        isCloseWhenStop = false
    }

    override fun onFragmentCreate(savedInstanceState: Bundle?) {
        super.onFragmentCreate(savedInstanceState)
        val mContext = castActivity as Context
        // Fed from onDispatch with every dispatched touch; its listener gets the name editor in
        // onPostFindViews so it can tell taps on the editor from taps elsewhere.
        gestureDetector = GestureDetectorCompat(mContext, gestureListener)
        webUtils = WebUtils(mContext)
        val actions = this.actions
        // Replaces any ActionMenu made in onCreate with a new instance tied to this view creation.
        actionMenu = ActionMenu<LegendLayerImpl>()
        // The first callback sends row taps to the presenter. The second runs when a row asks to
        // start a drag and returns whether a drag began.
        contentAdapter = LegendAdapter(menu, actions, {
            this.presenter?.onLayerClicked(it)
        }, { legendLayer, itemView ->
            var dragStarted = false
            val mapLayer = legendLayer.mapLayer
            // Layers with priority 0, or rows with no map layer, never start a drag; onMove
            // applies the same priority rule.
            if (mapLayer != null && mapLayer.priority != 0) {
                val background = itemView.background
                // Tints the row with the drag color, then hands its previous background to
                // UiUtils.setBackground.
                itemView.setBackgroundColor(getColor(R.color.bg_lst_legend_drag_color))
                UiUtils.setBackground(background, itemView)
                // startDrag needs the row's ViewHolder. If the view is not inside the list, no
                // drag starts and the callback returns false; long-press drag is off in
                // itemTouchHelper, so this is the only way a drag begins.
                contentListView?.findContainingViewHolder(itemView)?.let {
                    itemTouchHelper.startDrag(it)
                    dragStarted = true
                }

            }
            dragStarted
        }
        )
    }


    /**
     * Builds the footer rows in a fixed order: close map, zoom to full extent, track journal,
     * settings, about, help. The middle two depend on the layer list and the spatial reference.
     * reloadFooter calls it again on every refresh, so an override must return a fresh list each
     * time.
     */
    open fun getFooterItems(mapState: MapState?): List<CMMenu.FooterItem> {
        val list = ArrayList<CMMenu.FooterItem>()
        // With no project repository it returns after logging, before broadcasting close.
        // Otherwise it broadcasts close and stops autosave; a project with no file on disk goes
        // straight to the library, and an existing file is saved with the BEFORE_OPEN_LIBRARY
        // state after a toast naming the source (empty name when none).
        val close = fun() {
            val context = requireContext()
            logEvent("menu_click_close_map")
            val repository = getParent()?.menuParentProjectRepo ?: return
            val intent = Intent(MainNotifications.NOTIFICATION_CLOSE_MAP)
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
            repository.projectRepoStopAutoSaving()
            if (!repository.getProjectRepoFileExists()) {
                getParent()?.menuParentOpenLibrary()
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.frg_map_save_project) + ' ' + (repository.projectRepoSource?.name
                        ?: ""),
                    Toast.LENGTH_SHORT
                ).show()
                repository.projectRepoSave(ProjectSavingState.BEFORE_OPEN_LIBRARY())
            }
        }
        list.add(
            CMMenu.FooterItem(
                SimpleIconName.img_menu_exit.legend(), R.string.frg_legend_close_map, close
            )
        )
        // Hidden only when the legend is empty and the base layer is missing or disposed. An empty
        // list with baseLayer null gives false, any listed layer gives true, and a null adapter
        // also gives true because the == true check fails.
        val isVisible = !(contentAdapter?.collection?.isEmpty() == true && baseLayer?.mapLayer.let {
            it == null || it.isDispose
        })
        if (isVisible) {
            val zoomMap = fun() {
                logEvent("menu_click_zoom_to_map")
                presenter?.onToFullExtentClick(getMapView())
                (castActivity as BasicActivity<*>).onBackPressed()
            }
            list.add(
                CMMenu.FooterItem(
                    SimpleIconName.img_action_zoom.legend(), R.string.frg_legend_to_full_extent, zoomMap
                )
            )
        }
        // True only when a spatial reference exists, is unknown and the view is attached; a null
        // map state counts as known, so the journal row still shows if isVisible.
        val unknownSR = mapState?.spatialReference.let {
            it != null && it.isUnknown() && view != null
        }
        if (isVisible && !unknownSR) {
            // Goes through the launcher registered in onCreateView so its result closes the drawer
            // and forwards the track output.
            val trackJournal = fun() {
                logEvent("menu_click_track_log")
                startTrackJournalForResult?.launch(
                    Intent(
                        activity,
                        TrackJournalActivity::class.java
                    )
                )
            }
            list.add(
                CMMenu.FooterItem(
                    SimpleIconName.img_menu_tracks_log.legend(), R.string.frg_legend_journal_tracks, trackJournal
                )
            )
        }
        val settings = fun() {
            logEvent("menu_click_settings")
            val intent = Intent(activity, SettingsActivity::class.java)
            startActivity(
                intent,
                com.zenvozo.ade.R.anim.act_slide_in_left,
                com.zenvozo.ade.R.anim.act_slide_out_left
            )
        }
        list.add(
            CMMenu.FooterItem(
                SimpleIconName.img_menu_settings.legend(), R.string.act_settings_txt_caption, settings
            )
        )
        val aboutApp = fun() {
            logEvent("menu_about_app")
            val intent = Intent(castActivity, AboutActivity::class.java)
            startActivity(
                intent,
                com.zenvozo.ade.R.anim.act_slide_in_left,
                com.zenvozo.ade.R.anim.act_slide_out_left
            )
        }
        list.add(
            CMMenu.FooterItem(
                SimpleIconName.img_action_info.legend(), R.string.settings_about_application_title, aboutApp
            )
        )
        // The help row is always added, but tapping it does nothing when the brand data has no
        // help entry.
        val help = fun() {
            ((castActivity as BasicActivity<*>).castApplication as CMBasic.Application)
                .brandData
                .help
                ?.presentFrom((castActivity as BasicActivity<*>))
        }
        list.add(
            CMMenu.FooterItem(
                SimpleIconName.img_menu_help.legend(), R.string.settings_help, help
            )
        )
        return list
    }

    override fun onFindViews() {
        super.onFindViews()
        // Starts with the brand app name; setProjectName later replaces it with the project name.
        projectTextView = (findViewById(R.id.frg_legend_txt_project) as TextView).apply {
            text = ((castActivity as BasicActivity<*>).castApplication as CMBasic.Application).brandData.appName
        }

        projectEditText = findViewById(R.id.frg_legend_edt_workspace) as EditText

        editTextButton = (findViewById(R.id.frg_legend_btn_edit_project) as ImageView).apply {
            setImageDrawable(DefaultIcons.edit_project_name())
        }

        contentListView =
            (findViewById(R.id.frg_legend_lst_layers) as RecyclerView).apply { isNestedScrollingEnabled = false }
        // The add-layer view is optional, so a layout without it leaves addLayer null and its
        // listener unset.
        addLayer = findViewById(R.id.frg_legend_add_layer)?.apply {
            findViewById<ImageView>(R.id.frg_map_add_layer_image_view)?.apply {
                setImageDrawable(SimpleIconName.img_layers_list_create.legend())
            }
        }

        projectDetails = findViewById(R.id.frg_legend_details)
        projectDetailsIcon = projectDetails?.findViewById<ImageView?>(R.id.frg_map_details_image_view)
            ?.apply {
                setImageDrawable(SimpleIconName.img_action_more_show.legend())
            }

        coordinateSystemTextView = findViewById(R.id.frg_legend_detail_sp_value) as TextView
        // Sub-views bind their own views only after this fragment's views are in place.
        subViews.forEach { it.onFindViews(view) }
    }

    override fun onPostFindViews(savedInstanceState: Bundle?) {
        super.onPostFindViews(savedInstanceState)
        val debugView = findViewById(R.id.frg_legend_debug)
        // The debug panel shows only when debug mode is on in the settings.
        debugView.visibility = if (CMBasic.settings.isDebugMode) View.VISIBLE else View.GONE
        gestureListener.setView(projectEditText)
        contentListView?.run {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = contentAdapter
        }
        // Restores the legend saved by onSaveInstanceState under a key built from this class; the
        // cast assumes the saved list holds LegendLayerImpl items.
        if (savedInstanceState != null) {
            val layers = savedInstanceState.getSerializable(KEY_BUNDLE_LAYERS) as List<LegendLayerImpl>
            contentAdapter?.run { setAll(layers) }
        }
        // The rename button shows only when a project repository exists and its file is on disk;
        // the editor's focus listener applies the same rule again.
        editTextButton?.visibility =
            if (getParent()?.menuParentProjectRepo.let { it != null && it.getProjectRepoFileExists() }) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // Builds the footer once here so it appears before the map's first draw refreshes it.
        reloadFooter()
    }

    private fun reloadFooter() {
        // Reading mapState can throw; that is treated as no state, which getFooterItems handles by
        // keeping the track-journal row when isVisible.
        val mapState = try {
            getMapView()?.mapState
        } catch (e: Exception) {
            null
        }
        val items = getFooterItems(mapState)
        // Removes all rows first, so repeated reloads rebuild the footer rather than append
        // duplicates.
        findViewById(R.id.frg_legend_footer_container)
            .let { it as? LinearLayout }
            ?.apply {
                removeAllViews()
                items.forEach { x ->
                    val view = LayoutInflater.from(this@BasicMenuFragment.context)
                        .inflate(R.layout.legend_footer_item, null)
                    val icon = view.findViewById<ImageView>(R.id.legend_footer_icon)
                    val text = view.findViewById<TextView>(R.id.legend_footer_text)
                    icon.setImageDrawable(x.icon)
                    text.text = x.caption
                    view.setOnClickListener { x.action() }
                    addView(view)
                    view.layoutParams = (view.layoutParams as LinearLayout.LayoutParams).apply {
                        topMargin = ADE.getDimensionPixelSize(R.dimen.menu_item_margin_y)
                        leftMargin = ADE.getDimensionPixelSize(R.dimen.menu_item_margin_x)
                        rightMargin = ADE.getDimensionPixelSize(R.dimen.menu_item_margin_x)
                    }
                }
            }
    }

    /**
     * Every assignment, including the drawer-close reset, runs the expand or collapse animation
     * and swaps the details icon.
     */
    private var detailsOpened = false
        set(value) {
            field = value
            setShowDetails(value)
        }

    private fun setShowDetails(show: Boolean) {
        findViewById(R.id.frg_legend_details_content)
            .apply {
                if (show) {
                    ViewAnimationUtils.expand(this)
                    projectDetailsIcon?.setImageDrawable(SimpleIconName.img_action_more_close.legend())
                } else {
                    ViewAnimationUtils.collapse(this)
                    projectDetailsIcon?.setImageDrawable(SimpleIconName.img_action_more_show.legend())
                }
            }
    }

    /**
     * When no spatial reference can be read, the coordinate value, its caption, the separator and
     * the layers caption are hidden together, and the text is cleared.
     */
    private fun updateCoordinateSystemText(mapView: MapView?) {
        val sr = try {
            mapView?.mapState?.spatialReference
        } catch (e: Exception) {
            null
        }
        val info = sr?.getInfo()
        if (info == null) {
            coordinateSystemTextView?.visibility = View.GONE
            findViewById(R.id.frg_legend_detail_sp_caption)?.visibility = View.GONE
            findViewById(R.id.frg_legend_detail_separator)?.visibility = View.GONE
            findViewById(R.id.frg_legend_layers_caption)?.visibility = View.GONE
            coordinateSystemTextView?.text = ""
        } else {
            coordinateSystemTextView?.visibility = View.VISIBLE
            findViewById(R.id.frg_legend_detail_sp_caption)?.visibility = View.VISIBLE
            findViewById(R.id.frg_legend_detail_separator)?.visibility = View.VISIBLE
            findViewById(R.id.frg_legend_layers_caption)?.visibility = View.VISIBLE
            coordinateSystemTextView?.text = info
        }
    }

    /**
     * A known reference gives its name and WKID, for example a name of WGS 84 with wkId 4326 gives
     * "WGS 84 (WKID: 4326)"; an unknown one gives the localized unknown-reference text.
     */
    private fun SpatialReference.getInfo(): String {
        return if (isUnknown()) {
            resources.getString(R.string.unknown_spatial_reference)
        } else {
            "${this.name} (WKID: ${this.wkId})"
        }
    }

    override fun onSetListeners() {
        super.onSetListeners()
        // The shared touch listener returns false, so touches still reach these views.
        projectTextView?.setOnTouchListener(debugTouchListener)
        projectEditText?.setOnTouchListener(debugTouchListener)
        // Hides the button while the rename runs. The presenter gets whether the project file
        // exists and the source name, which is empty when there is no source.
        editTextButton?.setOnClickListener { v ->
            editTextButton?.visibility = View.GONE
            getParent()?.let { x ->
                x.menuParentProjectRepo?.let { y ->
                    presenter?.onProjectEditTextClick(
                        y.getProjectRepoFileExists(),
                        y.projectRepoSource?.name ?: ""
                    )
                }
            }
        }
        DebugLog.d("register web connect")
        DebugLog.loginInFile("register web connect")
        // When connectivity changes, each map layer that is neither disposed nor loaded is asked
        // to load again, in increasing priority order; any exception during the pass is ignored.
        webUtils?.let {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    try {
                        getMapView()?.getLayers(MapView.LayerPriorityOrder.INC)?.forEach { layer ->
                            if (!layer.isDispose && !layer.isLoad) {
                                // reload layers that are still open but not loaded
                                layer.load()
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            connectionReceiver = receiver
            it.registerConnectionListener(receiver)
        }
        // Each draw start refreshes the presenter's repository, the add-layer button, the footer
        // and the coordinate text. Each draw end shows add-layer and passes null, which hides the
        // coordinate rows.
        getMapView()?.addRendererListener(object : RenderListener {
            override fun onBeginDraw(mapView: MapView) {
                presenter?.onMapViewBeginDraw(createMapViewRepo(mapView))
                updateAddLayerButton(mapView)
                reloadFooter()
                updateCoordinateSystemText(mapView)
            }

            override fun onEndDraw(mapView: MapView?) {
                addLayer?.visibility = View.VISIBLE
                updateCoordinateSystemText(null)
            }
        })
        // A spatial reference change can hide or show add-layer and update the coordinate text,
        // since both depend on whether the reference is unknown.
        getMapView()?.addStateListener(object : StateListener {
            override fun onSpatialReferenceChanged(mapView: MapView, spatialReference: SpatialReference?) {
                updateAddLayerButton(mapView)
                updateCoordinateSystemText(mapView)
            }

            override fun onFullExtentChanged(mapView: MapView?, oldFullExtent: Envelope?) {
            }
        })
        getMapView()?.addLayerListener(object : SimpleLayerListener() {
            override fun onReinit(mapView: MapView?) {
                contentAdapter?.notifyDataSetChanged()
            }

            // The dialog is built for every conflict but shown only when the added layer's spatial
            // reference is unknown. Its result removes the legend entry whose source pointer
            // equals the added layer's source, or the base layer when that is the added layer.
            override fun onConflict(view: MapView?, conflict: MapView.Conflict) {
                val dialog = InfoDialog(castActivity).apply {
                    contentAdapter?.notifyDataSetChanged()
                    setResultListener { it ->
                        val findViewLayer = contentAdapter?.collection?.find {
                            it.source.pointer == conflict.addedLayer.source
                        }
                        if (findViewLayer != null) {
                            presenter?.onRemoveLayer(findViewLayer)
                        } else {
                            val baseLayer = this@BasicMenuFragment.baseLayer
                            if (baseLayer != null && conflict.addedLayer == baseLayer.mapLayer) {
                                presenter?.onRemoveLayer(baseLayer)
                            }
                        }
                        true
                    }
                }
                if (conflict.addedLayer.spatialReference.isUnknown()) {
                    dialog.show(
                        Message(
                            R.string.header_attention,
                            R.string.msg_cant_add_no_spatial
                        )
                    )
                }
            }

            // Null layers are ignored; otherwise the presenter records the load result, and the
            // rows and footer refresh because load state affects both.
            override fun onLoaded(mapView: MapView?, layer: MapLayer?, isSuccessfully: Boolean) {
                if (layer == null) return
                presenter?.onLayerLoaded(layer, isSuccessfully)
                contentAdapter?.notifyDataSetChanged()
                reloadFooter()
            }

            // Logging can throw and is ignored so that the removed layer is still disposed and the
            // footer still rebuilt.
            override fun onRemoved(mapView: MapView?, layer: MapLayer) {
                try {
                    DebugLog.d("${layer.name} is dispose")
                    DebugLog.loginInFile("${layer.name} is dispose")
                } catch (e: Exception) {
                }
                layer.dispose()
                reloadFooter()
            }
        })
        // Pressing Enter puts a newline in the name. The watcher strips it and ends editing with
        // true; the text set again has no newline, so the watcher's second pass does nothing.
        projectEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                with(s.toString()) {
                    if (contains("\n")) {
                        projectEditText?.setText(replace("\n", ""))
                        presenter?.endEditName(true, projectEditText?.text.toString())
                    }
                }
            }
        })
        // On focus loss the rename button visibility is worked out again with the same file-exists
        // rule as onPostFindViews.
        projectEditText?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                editTextButton?.visibility =
                    if (getParent()?.menuParentProjectRepo.let {
                            it != null && it.getProjectRepoFileExists()
                        }) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }
        // Back while editing ends the rename with false, passing the current text or an empty
        // string.
        projectEditText?.setBackListener { v ->
            presenter?.endEditName(false, projectEditText?.text?.toString() ?: "")
            return@setBackListener false
        }
        // Enables the vertical drag reordering defined in itemTouchHelper; drags are started only
        // from the adapter's drag callback.
        itemTouchHelper.attachToRecyclerView(contentListView)
        // Row action buttons and the action menu both call action.perform(this, impl), which
        // reaches the Handler methods this class implements.
        contentAdapter?.setActionClickListener { impl, action ->
            action.perform(this, impl)
        }
        // Marks the fragment so that stopping during the add-layer flow switches the drawer to
        // content; the presenter is told only when a menu parent exists.
        addLayer?.setOnClickListener {
            isCloseWhenStop = true
            logEvent("menu_click_add")
            if (getParent() != null) {
                presenter?.onAddLayerButtonClick()
            }
        }
        // Collapses the project details whenever the drawer closes, so it reopens with details
        // hidden.
        getParent()
            ?.drawerHelper
            ?.drawerLayout
            ?.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
                override fun onDrawerClosed(drawerView: View) {
                    detailsOpened = false
                }
            })
        projectDetails?.setOnClickListener { v ->
            detailsOpened = !detailsOpened
        }
        actionMenu?.setActionListener { impl, action ->
            action.perform(this, impl)
        }
        subViews.forEach { it.onSetListeners() }
    }

    /**
     * Without a map state nothing changes. With one, and while the view is attached, add-layer is
     * hidden for an unknown spatial reference and shown otherwise.
     */
    private fun updateAddLayerButton(mapView: MapView) {
        val mapState = mapView.mapState ?: return
        val spatialReference = mapState.spatialReference
        view?.also {
            if (spatialReference.isUnknown()) {
                addLayer?.visibility = View.GONE
            } else {
                addLayer?.visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The parent rebinds its view to this menu on every resume, before the sub-views resume.
        getParent()?.menuParentBindView()
        subViews.forEach { it.onResume() }
    }

    /**
     * Only loaded layers open anything. gpkg_layer layers open the properties screen under request
     * code 3, handled in onActivityResult; every other type opens the read-only layer info screen.
     */
    override fun onShowInfo(item: LegendLayerImpl?) {
        item?.mapLayer?.apply {
            if (!isLoad) return
            if ("gpkg_layer" == type) {
                logEvent("three_dots_layer_prprt")
                val intent = Intent(activity, LayerPropertiesActivity::class.java)
                intent.putExtra(LayerPropertiesActivity.KEY_INTENT_CAPTION, this.name)
                intent.putExtra(LayerPropertiesActivity.KEY_INTENT_MAP_LAYER, this)
                startActivityForResult(
                    intent,
                    3,
                    com.zenvozo.ade.R.anim.act_slide_in_left,
                    com.zenvozo.ade.R.anim.act_slide_out_left
                )
            } else {
                logEvent("menu_about_map")
                val intent = Intent(activity, LayerInfoActivity::class.java)
                intent.putExtra(LayerInfoActivity.KEY_INTENT_CAPTION, item.name)
                intent.putExtra(LayerInfoActivity.KEY_INTENT_SOURCE, item.source)
                startActivity(intent, com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left)
            }
        }
    }

    /**
     * Re-adds through addLegendLayer so base placement applies to each item. Input [A, Base, C]
     * ends as [C, A, Base], because each non-base layer goes to the top and the base goes to the
     * end.
     */
    fun updateLayers(layers: List<LegendLayerImpl>) {
        contentAdapter?.clear()
        layers.forEach { addLegendLayer(it) }
    }

    /**
     * Copies the name into the editor and always shows the rename button, unlike the file-exists
     * check used elsewhere.
     */
    fun setProjectName(projectName: String?) {
        projectTextView?.text = projectName
        projectEditText?.let {
            it.setText(projectTextView?.text)
        }
        editTextButton?.visibility = View.VISIBLE
    }

    /**
     * Entries already present (by equals) are skipped, but the footer still reloads. A new base
     * layer replaces the old one at the bottom, and any other layer is inserted at the top.
     */
    fun addLegendLayer(legendLayer: LegendLayerImpl) {
        val adapter = contentAdapter ?: return
        if (!adapter.collection.contains(legendLayer)) {
            if (legendLayer.isBaseLayer) {
                val baseLayer1 = baseLayer
                if (baseLayer1 != null) {
                    adapter.remove(baseLayer1)
                }
                baseLayer = legendLayer
                adapter.add(legendLayer)
            } else {
                adapter.insert(legendLayer, 0)
            }
            updateCoordinateSystemText(getMapView())
        }
        reloadFooter()
    }

    fun openObjects(gpkgMapLayer: GPKGMapLayer) {
        // Wraps every row of the layer in a Pager and a Keeper so the data can travel to the
        // objects screen as a Serializable extra.
        val detectResult: DetectResult = gpkgMapLayer.getAllRows() as DetectResult
        val pager = Pager(detectResult, 100)
        val keeper = Keeper(DetectData(pager, true))
        val intent = Intent(activity, ObjectsActivity::class.java)
        intent.putExtra(ObjectsActivity.KEY_INTENT_KEEPER_DETECT_DATA, keeper as Serializable)
        startActivity(intent, com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left)
    }

    /**
     * Needs a loaded layer with a renderer; otherwise nothing opens and no notification is sent.
     */
    fun openGraphicNotes(graphicNoteLayer: GraphicNoteLayer) {
        if (!graphicNoteLayer.isLoad) {
            return
        }
        val mapRenderer = graphicNoteLayer.mapRenderer
        if (mapRenderer == null) {
            return
        }
        val detectResult: IPager = GraphicNotePager(graphicNoteLayer)
        val keeper = Keeper(DetectData(detectResult, true))
        val intent = Intent(activity, ObjectsActivity::class.java)
        intent.putExtra(ObjectsActivity.KEY_INTENT_KEEPER_DETECT_DATA, keeper as Serializable)
        // Sent with an empty payload just before the objects screen opens.
        Notifications.GRAPHIC_NOTES_DID_SHOW().send("")
        startActivity(intent, com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left)
    }

    /**
     * Only loaded, non-disposed group layers with at least one child open the inner legend. The
     * children are copied and reversed before being passed, and the result comes back under
     * REQUEST_CODE_INNER_LEGEND.
     */
    fun showLegend(mapLayer: MapLayer?) {
        if (mapLayer == null || mapLayer.isDispose || !mapLayer.isLoad || mapLayer !is IGroupLayer) {
            return
        }
        val mapLayers = ArrayList(mapLayer.layers)
        if (mapLayers.isEmpty()) {
            return
        }
        mapLayers.reverse()
        val intent = Intent(activity, LegendInnerActivity::class.java)
        intent.putExtra(LegendInnerActivity.KEY_INTENT_MAP_LAYER, mapLayer)
        intent.putExtra(LegendInnerActivity.KEY_INTENT_TITLE, mapLayer.name)
        intent.putExtra(LegendInnerActivity.KEY_INTENT_KEEPER_LAYERS, Keeper(mapLayers) as Serializable)
        startActivityForResult(
            intent,
            REQUEST_CODE_INNER_LEGEND,
            com.zenvozo.ade.R.anim.act_slide_in_left,
            com.zenvozo.ade.R.anim.act_slide_out_left
        )
    }

    /**
     * The removal broadcast carries the source pointer and is sent even when the entry was not in
     * the adapter.
     */
    fun removeLegendLayer(legendLayer: LegendLayerImpl) {
        if (contentAdapter?.collection?.let { it.contains(legendLayer) } ?: false) {
            contentAdapter?.remove(legendLayer)
        }
        updateCoordinateSystemText(getMapView())
        val intent = Intent(MainNotifications.NOTIFICATION_REMOVE_LAYER)
        intent.putExtra(MainNotifications.NOTIFICATION_KEY_LAYER_POINTER, legendLayer.source.pointer)
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
    }

    /**
     * Copies the displayed project title into the editor, returning early when the editor is not
     * bound.
     */
    fun setProjectEditText(name: String?) {
        if (projectEditText == null) {
            return
        }
        projectEditText?.setText(projectTextView?.text)
    }

    /**
     * Undoes an unfinished rename by restoring the editor from the displayed title.
     */
    fun resetProjectEditText() {
        if (projectEditText == null || projectTextView == null) {
            return
        }
        projectEditText?.setText(projectTextView?.text)
    }

    /**
     * INVISIBLE rather than GONE keeps both views' space, so switching between title and editor
     * does not shift the header.
     */
    fun setVisibilityEditText(isVisible: Boolean) {
        if (!isVisible) {
            projectTextView?.visibility = View.VISIBLE
            projectEditText?.visibility = View.INVISIBLE
        } else {
            projectTextView?.visibility = View.INVISIBLE
            projectEditText?.visibility = View.VISIBLE
        }
    }

    /**
     * Places the cursor after the last character so typing continues the current name.
     */
    fun setFocusProjectEditText() {
        projectEditText?.requestFocus()
        projectEditText?.let { et ->
            val length = et.text?.length ?: 0
            et.setSelection(length)
        }
    }

    fun invalidateLayer(layer: MapLayer?) {
        getMapView()?.invalidate(layer)
    }

    fun showKeyboard() {
        act.keyboardUtils.show()
    }

    fun hideKeyboard() {
        act.keyboardUtils.hide()
    }

    /**
     * While registered, the activity routes touches to onDispatch and the tap-outside gesture ends
     * renaming; onDestroyView removes the registration as well.
     */
    fun addDispatchListener() {
        (castActivity as BasicActivity<*>).addDispatchListener(this)
    }

    fun removeDispatchListener() {
        (castActivity as BasicActivity<*>).removeDispatchListener(this)
    }

    /**
     * The presenter resets the stored visibility, then the layer is redrawn so the map reflects it
     * at once.
     */
    override fun onResetLayerVisibility(item: LegendLayerImpl) {
        presenter?.onResetLayerVisibility(item)
        item.mapLayer?.apply {
            getMapView()?.invalidate(this)
        }
    }

    /**
     * A tap outside the name editor ends the rename with false and the current text; a tap on the
     * editor leaves editing alone.
     */
    private val gestureListener = object : DispatchGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (isOnView(e)) return super.onSingleTapUp(e)
            presenter?.endEditName(false, projectEditText?.text.toString())
            return super.onSingleTapUp(e)
        }
    }

    // lets touches pass through to the view
    private val debugTouchListener = View.OnTouchListener { _, _ -> false }

    /**
     * Without a detector no touch is consumed.
     */
    override fun onDispatch(ev: DispatchEvent): Boolean {
        return gestureDetector?.onTouchEvent(ev.motionEvent) ?: false
    }

    override fun onBackPressed(event: BackEvent): Boolean {
        return true
    }

    /**
     * GeoPackage layers get the format dialog, service-backed types share their pointer as text,
     * and any other type is shared as the local file at the source pointer.
     */
    override fun onShare(item: LegendLayerImpl) {
        logEvent("three_dots_share")
        when (item.source.type) {
            "gpkg_layer" -> {
                createShareDialog(item)
            }
            "ags",
            "WMS_ITEM",
            "osm" -> {
                onSharePointer(item)
            }
            else -> {
                val share = AndroidUtils.share(File(item.source.pointer), context, getString(R.string.msg_choose_application))
                startActivity(share)
                AppReview.onShareDataEvent(castActivity)
            }
        }
    }

    /**
     * Layers that are not graphic-note layers are ignored.
     */
    override fun onGraphicNoteShowAll(item: LegendLayerImpl) {
        val mapLayer = item.mapLayer
        val graphicNoteLayer = if (mapLayer is GraphicNoteLayer) mapLayer else null
        if (graphicNoteLayer == null) {
            return
        }
        openGraphicNotes(graphicNoteLayer)
    }

    /**
     * Loading the share formats can be slow, so it runs on a new thread, and the dialog is shown
     * after posting back to the main thread.
     */
    private fun createShareDialog(item: LegendLayerImpl) {
        object : Thread() {
            override fun run() {
                val shareGpkgItemsLoader = ShareGpkgItemsLoader()
                val mapLayer = item.mapLayer
                val gpkgMapLayer: GPKGMapLayer? = if (mapLayer is GPKGMapLayer) mapLayer else null
                val shareItems: List<ChooseItem> = shareGpkgItemsLoader.loadShareItems(gpkgMapLayer)
                val items: ArrayList<ChooseItem> = ArrayList()
                items.addAll(shareItems)
                MainThread.getInstance().post { showShareDialog(item, items) }
            }
        }.start()
    }

    /**
     * The source is cast to GpkgSource, which holds because only gpkg_layer items reach here.
     * onChoose only logs an event for the chosen export format.
     */
    private fun showShareDialog(item: LegendLayerImpl, types: List<ChooseItem>) {
        val source: GpkgSource = item.source as GpkgSource
        val mapLayer: MapLayer? = item.mapLayer
        val gpkgMapLayer: GPKGMapLayer? = if (mapLayer is GPKGMapLayer) mapLayer else null
        val gpxFields: GPXFields = GPXFields("Description")
        val onChoose: (formatLayerType: FormatLayerType?) -> Unit = { formatLayerType ->
            when (formatLayerType) {
                FormatLayerType.GPX -> {
                    logEvent("export_gpx")
                }
                FormatLayerType.KMZ -> {
                    logEvent("export_kmz")
                }
                FormatLayerType.GPKG -> {
                    logEvent("export_gpkg")
                }
                FormatLayerType.SHAPE -> {
                    logEvent("export_shp")
                }
                else -> {
                }
            }
        }
        val input = ShareGpkgInput(R.string.header_share_format,
            R.string.msg_share_format,
            R.string.dlg_btn_cancel,
            types,
            source,
            gpkgMapLayer,
            gpxFields,
            onChoose
        )
        val controller = ShareDialogController(input)
        controller.showDialog(this, null, null)
    }

    /**
     * Shares the pointer string through a system chooser rather than a file.
     */
    private fun onSharePointer(item: LegendLayerImpl) {
        startActivity(Intent.createChooser(AndroidUtils.share(item.source.pointer), getString(R.string.msg_choose_application)))
        AppReview.onShareDataEvent(castActivity)
    }

    /**
     * A layer without a map layer or extent zooms to an empty envelope. Any exception during the
     * camera move is printed and swallowed, so the drawer switch may be skipped.
     */
    override fun onZoom(item: LegendLayerImpl) {
        logEvent("three_dots_zoom_to")
        try {
            val extent = item.mapLayer?.fullExtent ?: Envelope.empty()
            getMapView()?.apply {
                setMapCamera(MapCamera(extent).animate(), true)
                locationManager?.panMode = LocationManager.PanMode.NOTHING
            }
            getParent()?.drawerHelper?.showContent(100)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onDelete(item: LegendLayerImpl) {
        logEvent("three_dots_delete")
        presenter?.onRemoveLayer(item)
    }

    /**
     * The layer is only deleted from the device after the user confirms in a yes/no dialog.
     */
    override fun onDeleteLayerFromDevice(item: LegendLayerImpl) {
        dialogsController.showDialog(
            Message(R.string.header_attention, R.string.dlg_delete_layer_from_device_question),
            DialogsController.DialogButtons.YES_NO,
            object : IView.DialogCallback {
                override fun onPositiveButtonClicked() {
                    logEvent("three_dots_delete")
                    presenter?.onDeleteLayerFromDevice(item)
                }

                override fun onNegativeButtonClicked() {
                }
            }
        )
    }

    /**
     * All features are removed only after confirmation; cancelling does nothing.
     */
    override fun onDeleteFeaturesAction(item: LegendLayerImpl) {
        logEvent("three_dots_del_all_obj")
        dialogsController.showDialog(
            Message(R.string.dlg_delete_all_features, null),
            object : IView.DialogCallback {
                override fun onPositiveButtonClicked() {
                    presenter?.onDeleteFeatures(item)
                }

                override fun onNegativeButtonClicked() {
                }
            }
        )
    }

    /**
     * Broadcasts the layer and object id so other screens can react to the removed feature.
     */
    internal fun onRemovedItem(layer: GPKGMapLayer, oid: Long) {
        FEATURES_DID_REMOVE().send(
            FEATURES_DID_REMOVE.Info(layer, oid)
        )
    }

    /**
     * The layer properties action opens the inner legend via showLegend, not
     * LayerPropertiesActivity.
     */
    override fun onLayerProperties(item: LegendLayerImpl) {
        logEvent("three_dots_show_legend")
        showLegend(item.mapLayer)
    }

    /**
     * The parent performs the removal, then the footer rebuilds because zoom and journal rows
     * depend on the legend being non-empty.
     */
    fun onRemoveLayer(legendLayer: LegendLayerImpl) {
        getParent()?.menuParentOnRemoveLayer(legendLayer)
        reloadFooter()
    }

    /**
     * Request 3 is the layer properties screen from onShowInfo, and REQUEST_CODE_INNER_LEGEND is
     * the inner legend from showLegend. Both redraw the returned layer, or call invalidate with
     * null when the extra has another type. Any other request code is passed to every sub-view.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            3 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val serializableExtra =
                        data.getSerializableExtra(LayerPropertiesActivity.KEY_INTENT_MAP_LAYER)
                    var layer: MapLayer? = null

                    if (serializableExtra is GPKGMapLayer) {
                        layer = serializableExtra
                    }

                    getMapView()?.invalidate(layer)
                    // Recorded only after a successful return from layer properties.
                    AppReview.onExitLayerPropertiesEvent(castActivity)
                }
            }
            REQUEST_CODE_INNER_LEGEND -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val serializableExtra = data.getSerializableExtra(LegendInnerActivity.KEY_INTENT_MAP_LAYER)
                    var layer: MapLayer? = null
                    if (serializableExtra is MapLayer) {
                        layer = serializableExtra
                    }
                    getMapView()?.invalidate(layer)
                }
            }
            else -> {
                subViews.forEach { it.onActivityResult(requestCode, resultCode, data) }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        with(outState) {
            // Saves the adapter's collection only if it is Serializable; otherwise null is stored
            // under the key.
            val items = contentAdapter?.collection
            putSerializable(KEY_BUNDLE_LAYERS, items as? Serializable)
            super.onSaveInstanceState(outState)
        }
    }

    override fun onPause() {
        // Sub-views pause before the fragment itself, and the presenter's pause runs last.
        subViews.forEach { it.onPause() }
        super.onPause()
        presenter?.onPause()
    }

    override fun onStop() {
        // Set by an add-layer tap since the last start; the drawer returns to content and the flag
        // resets.
        if (isCloseWhenStop) {
            getParent()?.drawerHelper?.showContent()
            isCloseWhenStop = false
        }
        super.onStop()
    }

    override fun onDestroyView() {
        // Collects the rows currently attached to the list and hands them to the adapter's
        // onDestroy before it is detached and dropped.
        val childCount = contentListView?.childCount ?: 0
        val trash = arrayListOf<View>()
        for (i in 0 until childCount) {
            contentListView?.getChildAt(i)?.let { trash.add(it) }
        }
        contentAdapter?.onDestroy(trash)
        contentListView?.adapter = null
        contentAdapter = null
        subViews.forEach { it.onDestroyView() }
        (castActivity as BasicActivity<*>).removeDispatchListener(this)
        webUtils?.unRegisterConnectionListener(connectionReceiver)
        DebugLog.d("unregister web connect")
        DebugLog.loginInFile("unregister web connect")
        projectTextView = null
        projectEditText = null
        contentListView = null
        addLayer = null
        gestureListener.setView(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        // Sub-views are dropped only on detach, so they persist across view recreation while the
        // fragment stays attached.
        subViews.clear()
        super.onDetach()
    }

    /**
     * Allows vertical dragging only and no swiping; drags are started by the adapter callback
     * because long-press drag is turned off.
     */
    private val itemTouchHelper =
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

            override fun onMove(
                recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
            ): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                if (contentAdapter == null) return false
                val item = contentAdapter!!.collection[from] as LegendLayerImpl
                // Rows whose layer has priority 0 never move.
                if (item.mapLayer?.priority == 0) return false
                contentAdapter!!.swapItems(from, to)
                val size = contentAdapter!!.collection.size
                // A move that puts the dragged item last, just below the base layer, is undone.
                // With [A, B, Base], dragging B from 1 to 2 gives [A, Base, B]; B is removed and
                // reinserted at 1, restoring [A, B, Base], and false is returned.
                if (size > 1 && to == size - 1 && contentAdapter!!.collection[size - 2].isBaseLayer) {
                    contentAdapter!!.remove(contentAdapter!!.collection[to] as LegendLayerImpl)
                    contentAdapter!!.insert(item, from)
                    return false
                }
                // Only an accepted move reaches the presenter, which gets the full new order.
                presenter?.onLayerMoved(contentAdapter!!.collection)
                return true
            }

            override fun isLongPressDragEnabled() = false
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
        })

    companion object {

        // The Class object, whose toString() builds KEY_BUNDLE_LAYERS.
        val TAG: Class<BasicMenuFragment> = BasicMenuFragment::class.java

        // Class.toString() puts "class " before the name, so the key is "class
        // com.zenvozo.cm_menu.BasicMenuFragment.key_bundle_layers".
        private val KEY_BUNDLE_LAYERS = TAG.toString() + ".key_bundle_layers"

        // Kept apart from the request code 3 used for layer properties so onActivityResult can
        // tell the two results apart.
        private const val REQUEST_CODE_INNER_LEGEND = 1
    }
}
