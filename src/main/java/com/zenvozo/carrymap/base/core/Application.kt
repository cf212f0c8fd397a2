/*
 * Sets up the app process: at start it fills many shared library singletons from brandData,
 * resources and factories, and it turns library flow objects into activity launches and dialogs.
 * onActivityLifecycleEvent keeps a weak reference to the most recently created activity. The wear
 * broadcast receiver and presentFlow both act through that activity. onInitialize registers the
 * receiver for four wear actions and handles each one against whichever activity is still alive.
 * presentFlow prefers the lifecycle's current activity and falls back to the created one.
 */
package com.zenvozo.carrymap.base.core

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.util.stream.MigrationObjectInputStream
import com.zenvozo.camera.domain.CameraRIDContainer
import com.zenvozo.carrymap.base.MainActivity
import com.zenvozo.carrymap.base.MapFragment
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.base.core.manager.explorer.Factories
import com.zenvozo.carrymap.base.core.manager.explorer.scanner.GalleryScanner
import com.zenvozo.carrymap.base.core.manager.explorer.action.ItemActions
import com.zenvozo.carrymap.base.core.manager.explorer.item.MyProjectItem
import com.zenvozo.carrymap.base.ui.screen.explorer.OpenActivity
import com.zenvozo.carrymap.base.ui.screen.main.map.line_menu.Dots
import com.zenvozo.carrymap.base.ui.screen.splash.ImportActivity
import com.zenvozo.carrymap.bookmarks.create.repository.BookmarkRepository
import com.zenvozo.carrymap.bookmarks.show.RIDContainer as RIDContainerShow
import com.zenvozo.carrymap.bookmarks.show.RIDContainer.ActivityRIDs
import com.zenvozo.carrymap.bookmarks.show.RIDContainer.ListItemRIDs
import com.zenvozo.carrymap.bookmarks.show.RIDContainer.Texts
import com.zenvozo.carrymap.files.model.RIDContainer as AttachmentRIDContainer
import com.zenvozo.carrymap.RIDContainer as RIDContainerFileShare
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.gps.LocationUtils
import com.zenvozo.carrymap.print.interactor.SavePdfInteractor
import com.zenvozo.carrymap.sdk.AppLifecycle
import com.zenvozo.carrymap.sdk.requestLocationTasksPermissions
import com.zenvozo.carrymap.sdk.LocationTasksResources
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.carto.FeatureLegend
import com.zenvozo.carrymap.sdk.carto.Map
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.sdk.map.renderer.ImageRequestMode
import com.zenvozo.carrymap.sdk.map.renderer.LocationLabelingSettings
import com.zenvozo.carrymap.sdk.services.ags.CustomTrust
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_about_app.CMAboutApp
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_catalog.CatalogFragment
import com.zenvozo.cm_cloud.CatalogItem
import com.zenvozo.cm_cloud.Cloud
import com.zenvozo.cm_cloud.CloudObservable
import com.zenvozo.cm_editable_layers_list.EditableLayersList
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_geodatabase.LayerManager
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_icons.SimpleIconName
import com.zenvozo.cm_legend.VisibilityPseudoLayer
import com.zenvozo.cm_library.CMLibrary
import com.zenvozo.cm_library.CatalogItemsData
import com.zenvozo.cm_library.GpkgActivity
import com.zenvozo.cm_library.ItemsFragment
import com.zenvozo.cm_library.Navigation
import com.zenvozo.cm_library_online.CMLibraryOnline
import com.zenvozo.cm_map.BasicMainActivity
import com.zenvozo.cm_map.CMMap
import com.zenvozo.cm_objects.ObjectsOutputFlow
import com.zenvozo.cm_open.CMOpen
import com.zenvozo.cm_recent.Recent
import com.zenvozo.cm_splash.CMSplash
import com.zenvozo.cm_target.NotificationResources
import com.zenvozo.cm_types.CMTypes
import com.zenvozo.cm_wear_service.CMWear
import com.zenvozo.cm_wear_shared.WearCommand
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.cmstandard_project_session.ProjectSavingState
import com.zenvozo.cmstandard_settings.SettingsManager
import com.zenvozo.review.RIDContainer
import com.zenvozo.review.presenter.ReviewState
import com.zenvozo.whats_new.WhatsNewRIDContainer
import java.io.Serializable
import java.lang.ref.WeakReference
import java.lang.reflect.Field

/**
 * Abstract, so a subclass must supply getRawFieldsForWhatsNew; everything else, including
 * brandData of type BrendData, comes from the CMBasic.Application base.
 */
abstract class Application : CMBasic.Application<BrendData, SettingsManager>() {

    @Volatile
    var createdActivity: WeakReference<Activity>? = null
        private set

    /**
     * Handles the wear actions that onInitialize adds to its IntentFilter; an action outside those
     * four matches no branch and is ignored.
     */
    private val wearEventsReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent) {
            // With no live activity there is nothing to show a permission prompt or dialog on, so
            // the broadcast is dropped rather than queued.
            val activity = createdActivity?.get() ?: return
            when (intent.action) {
                // The track and location permission requests differ only in the boolean passed;
                // both use the same first argument.
                WearCommand.ACTION_ASK_TRACK_PERMISSION -> {
                    activity.requestLocationTasksPermissions(
                        1, true
                    )
                }
                WearCommand.ACTION_ASK_LOCATION_PERMISSION -> {
                    activity.requestLocationTasksPermissions(
                        1, false
                    )
                }
                // Offers a way to the system location settings; since the dialog is not cancelled
                // on an outside touch, the user must choose Cancel or Settings.
                WearCommand.ACTION_TURN_ON_GPS -> {
                    MaterialDialog.Builder(activity).content(getString(R.string.msg_gps_settings))
                        .negativeText(getString(R.string.dlg_btn_cancel))
                        .canceledOnTouchOutside(false)
                        .positiveText(getString(R.string.act_settings_txt_caption))
                        .onPositive { _, _ ->
                            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }.show()
                }
                // Saving needs the map and project methods of MainActivity, so a broadcast that
                // arrives while another activity is current is ignored.
                WearCommand.ACTION_SAVE_PROJECT -> {
                    val act = activity as? MainActivity ?: return
                    // The layer arrives wrapped in a Keeper; a missing extra, a non-Keeper value
                    // or a payload that is not a LegendLayerImpl ends the handling before anything
                    // is added or saved.
                    val legendLayerImpl =
                        (intent.getSerializableExtra(WearCommand.LEGEND_LAYER_EXTRA_KEY) as? Keeper<*>?)
                            ?.poll(true) as? LegendLayerImpl
                            ?: return
                    // The layer is added first, every current map layer is then invalidated so the
                    // view redraws, and only after that is the project saved.
                    act.addLayerByWear(legendLayer = legendLayerImpl)
                    // With no map listener or map view the list is empty and no layer is
                    // invalidated, but the save below still runs.
                    val layers =
                        act.mapListener?.mapView?.layers ?: emptyList()
                    layers.forEach { layer ->
                        act.mapListener?.mapView?.invalidate(layer)
                    }
                    act.projectRepoSave(ProjectSavingState.Creatable.AFTER_ADD_SOURSE())
                }
            }
        }
    }

    override fun onInitialize() {
        // Map legacy class names so previously serialized data can still be read
        arrayOf(
            Pair(
                "com.zenvozo.carrymap.base.core.manager.explorer.gallery.response.catalog.CatalogItem",
                CatalogItem::class.java
            ),
            Pair(
                "com.zenvozo.carrymap.base.core.manager.project.ProjectSource",
                ProjectSource::class.java
            ),
            Pair(
                "com.zenvozo.carrymap.base.core.manager.legend.action.model.VisibilityPseudoLayer",
                VisibilityPseudoLayer::class.java
            )
        ).forEach { pair ->
            MigrationObjectInputStream.registerRename(pair.first, pair.second)
        }

        // FeatureInfo calls this creator to pick its view ids per row.
        FeatureInfo.layoutCreator = (object : FeatureInfo.ILayoutCreator {
            // StoreRow rows get the creation layout with no web view (webRID is null). Every other
            // row gets the content layout with a web view.
            override fun getLayoutRids(row: DetectRow) = if (row is StoreRow)
                // For a StoreRow, R.layout.feature_creation_view with its list and short-content
                // ids; any other DetectRow, such as a plain detected row, gets
                // content_feature_view and its web view id.
                FeatureInfo.LayoutRIDs(
                    layoutId = R.layout.feature_creation_view,
                    contentListId = R.id.featureCreationViewList,
                    contentWebViewId = null,
                    shortContentId = R.id.featureCreationViewShortContent
                ) else FeatureInfo.LayoutRIDs(
                    layoutId = R.layout.content_feature_view,
                    contentListId = R.id.contentFeatureViewList,
                    contentWebViewId = R.id.contentFeatureViewWeb,
                    shortContentId = R.id.contentFeatureViewShortContent
                )
        })

        // These three factories go to Recent just below; the same Factories calls are made again
        // later for CMTypes.
        val globalsFactory = Factories.global()
        val mapsFactory = Factories.maps()
        val substratesFactory = Factories.dataLibrary()

        // Recent is installed before super.onInitialize(); all the other shared objects below are
        // set after it.
        Recent.setup(
            Recent(
                "com.zenvozo.carrymap.base.core.manager.explorer.RecentManager",
                globalsFactory,
                mapsFactory,
                substratesFactory
            )
        )

        super.onInitialize()

        // Wear commands open MainActivity, and imports go to ImportActivity.
        CMWear.shared = (CMWear(MainActivity::class.java, ImportActivity::class.java))
        val dots = Dots()
        // CMMap and CMSplash receive the same recent-project keys from OpenActivity, so they read
        // and write the same recent-project record.
        val projectName = OpenActivity.RECENT_PROJECT_NAME
        val projectPointer = OpenActivity.RECENT_PROJECT_POINTER
        val needsAzimuth = brandData.target.needsAzimuth
        CMMap.shared = (CMMap(dots, projectName, projectPointer, needsAzimuth))
        val splashImageRID = brandData.splashResId
        CMSplash.shared = (
            CMSplash(
                splashImageRID,
                OpenActivity.RECENT_PROJECT_NAME,
                OpenActivity.RECENT_PROJECT_POINTER
            )
        )

        // Each local gets the factory from a different call than its name suggests: catalog holds
        // tabMaps(), gallery holds maps(), and explorer holds gallery(). CMLibrary receives them
        // by position.
        val catalog = Factories.tabMaps()
        val gallery = Factories.maps()
        val explorer = Factories.gallery()
        // A function rather than a factory, so CMLibrary can build a GeoPackage library factory
        // for each geometry type it asks about.
        val layersFactory = { geometryType: Geometry.Type ->
            Factories.gpkgLibrary(geometryType)
        }

        val libraryTabForFirstSession = brandData.libraryTabForFirstSession
        // A class object, not an instance; CMLibrary decides when to use it.
        val tabNameActions = GalleryScanner::class.java
        // Presenter and item actions are lambdas, so a new instance is built for each fragment;
        // actions follow the fragment's view-mode flag at the moment of creation.
        val presenter = { view: ItemsFragment, data: CatalogItemsData ->
            CarryMapCatalogItemsPresenter(view, data)
        }
        val actions = { fragment: CatalogFragment -> ItemActions(fragment.isViewMode) }
        val transparentIconRID = brandData.libraryMenuTransparentLogoRID

        CMLibrary.shared = (
            CMLibrary(
                catalog,
                gallery,
                explorer,
                layersFactory,
                libraryTabForFirstSession,
                tabNameActions,
                presenter,
                actions,
                transparentIconRID
            )
        )

        // The online library gets only the factory for adding substrates.
        CMLibraryOnline.shared = (
            CMLibraryOnline(
                addSubstrateFactory = Factories.addSubstrate()
            )
        )
        CMAboutApp.shared = (brandData.aboutApp)
        // Each CMTypes.Factories argument is a new call to Factories. The default services are
        // given as resource array ids (URL, thumbnail, info), not as resolved values.
        CMTypes.shared = (
            CMTypes(
                brandData.catalog,
                CMTypes.Factories(
                    Factories.global(),
                    Factories.maps(),
                    Factories.allProjects(),
                    Factories.myProjects(),
                    Factories.autosavedProjects(),
                    Factories.dataLibrary(),
                    Factories.kmzShapeLibrary(),
                    Factories.gpkgLibrary()
                ),
                CMTypes.DefaultServices(
                    R.array.substrate_url,
                    R.array.substrate_thumbnail,
                    R.array.substrate_info
                )
            )
        )
        // Imported projects become MyProjectItem instances, and URI schemes listed in
        // brandData.customSchemes are passed as the ones to ignore.
        CMOpen.shared = (
            CMOpen(
                importedProjectItem = { src -> MyProjectItem(src) },
                ignoreSchemes = brandData.customSchemes
            )
        )
        // Any exception from setup is swallowed, including a null aboutApp or contactDevelopers
        // hitting the !! operators, so initialization goes on without review setup.
        try {
            AppReview.setup(
                reviewState = ReviewState(10, 5, 183, 3),
                supportEmail = brandData.aboutApp!!.contactDevelopers!!.email
            )
        } catch (e: Exception) {
        }

        // Navigation and tracking pan modes get the same image request timeout.
        LocationLabelingSettings.set(
            LocationManager.PanMode.NAVIGATION,
            ImageRequestMode.TIMEOUT(1000)
        )
        LocationLabelingSettings.set(
            LocationManager.PanMode.TRACKING,
            ImageRequestMode.TIMEOUT(1000)
        )
        Cloud.observable = (CloudObservable(brandData.cloud))
        // The small icon is set before setup, and the text resources are given after it.
        LocationTasksService.controller.notificationSmallIcon = (brandData.notificationRID)
        // Only MainActivity and MapFragment are registered as hosts for location tasks.
        LocationTasksService.controller.setup(
            app = this,
            activityHosts = listOf(MainActivity::class.java),
            fragmentHosts = listOf(MapFragment::class.java)
        )
        // These strings are the same ones the wear GPS dialog above uses.
        LocationTasksService.controller.resources = (
            LocationTasksResources(
                msgGpsSettings = getString(R.string.msg_gps_settings),
                dlgBtnCancel = getString(R.string.dlg_btn_cancel),
                settingsCaption = getString(R.string.act_settings_txt_caption),
                msgNoForegroundServicePermission = getString(R.string.msg_no_foreground_service_permission),
            )
        )
        // The two speed-unit strings are passed as well, for miles and for meters.
        NotificationResources.shared = (
            NotificationResources(
                getString(R.string.msg_track_is_running),
                getString(R.string.frg_map_to_target_distance),
                getString(R.string.callout_speed_units_miles),
                getString(R.string.callout_speed_units_meters)
            )
        )

        CopyFilesManager.toCopy = (brandData.resourcesToCopy)

        val appName = brandData.appName
        // The template takes the app name twice, so the same name fills both placeholders.
        val alertMessage = String.format(
            getString(R.string.msg_background_location_template),
            appName,
            appName
        )
        LocationUtils.BACKGROUND_ALERT.setInput(
            LocationUtils.BACKGROUND_ALERT.Input(message = alertMessage)
        )

        BookmarkRepository.setFolderName(brandData.bookmarksDirName)
        SavePdfInteractor.setFileName(brandData.printMapPdfName)
        // The review prompt texts: a question, the app name, and the yes and no labels.
        RIDContainer.setShared(
            RIDContainer(
                ADE.getString(R.string.review_do_you_like),
                brandData.appName,
                ADE.getString(R.string.review_yes),
                ADE.getString(R.string.review_no),
            )
        )
        // Wires the bookmarks screen to this app's layouts, view ids, icons and strings.
        RIDContainerShow.setShared(
            RIDContainerShow(
                activityRIDs = ActivityRIDs(
                    act_bookmarks = R.layout.act_bookmarks,
                    tool_bar = R.id.tool_bar,
                    act_bookmarks_list = R.id.act_bookmarks_list,
                    act_bookmarks_nothing_found = R.id.act_bookmarks_nothing_found,
                    img_search_button = MapIconName.img_search_button.action(),
                    img_action_delete = SimpleIconName.img_action_delete.action(),
                    img_action_rename = SimpleIconName.img_action_rename.action(),
                    img_bookmarks_show_all = SimpleIconName.img_bookmarks_show_all.action(),
                    img_bookmarks_show_available = SimpleIconName.img_bookmarks_show_available.action()
                ),
                listItemRIDS = ListItemRIDs(
                    lst_bookmark_item = R.layout.lst_bookmark_item,
                    lst_bookmark_item_img = R.id.lst_bookmark_item_img,
                    lst_bookmark_item_text = R.id.lst_bookmark_item_text,
                    lst_bookmark_item_description = R.id.lst_bookmark_item_description,
                    lst_bookmark_item_more = R.id.lst_bookmark_item_more,
                    img_action_context_menu = SimpleIconName.img_action_context_menu.action(),
                    img_bookmarks_on_blue = SimpleIconName.img_bookmarks_on.cell(IconStyle.MARKED),
                    img_bookmarks_on_grey = SimpleIconName.img_bookmarks_on.cell(IconStyle.DISABLED),
                ),
                app_bar_coordinator_map_view = R.id.frg_map_map_view,
                texts = Texts(
                    text_header_warning = ADE.getString(R.string.header_attention),
                    text_button_ok = ADE.getString(R.string.dlg_btn_ok),
                    text_button_cancel = ADE.getString(R.string.dlg_btn_cancel),
                    text_hint_edit_text_search = ADE.getString(R.string.hint_edit_text_search),
                    text_action_rename = ADE.getString(R.string.action_rename),
                    text_action_delete = ADE.getString(R.string.action_delete),
                    text_bookmark_name = ADE.getString(R.string.bookmark_name),
                    text_msg_new_bookmark_name = ADE.getString(R.string.msg_new_bookmark_name),
                    text_msg_same_bookmark_exists = ADE.getString(R.string.msg_same_bookmark_exists),
                    text_msg_bookmark_can_not_be_saved = ADE.getString(R.string.msg_bookmark_can_not_be_saved),
                    text_msg_bookmark_can_not_be_removed = ADE.getString(R.string.msg_bookmark_can_not_be_removed),
                    text_msg_bookmark_saved = ADE.getString(R.string.msg_bookmark_saved),
                    text_bookmark_description_created = ADE.getString(R.string.bookmark_description_created),
                    text_bookmark_description_created_today = ADE.getString(R.string.bookmark_description_created_today),
                    text_bookmark_description_created_yesterday = ADE.getString(R.string.bookmark_description_created_yesterday),
                    text_msg_enter_new_bookmark_name = ADE.getString(R.string.msg_enter_bookmark_new_name),
                    text_menu_filter_by_extent = ADE.getString(R.string.menu_btn_filter_by_extent),
                    text_menu_show_all = ADE.getString(R.string.menu_btn_show_all),
                    text_menu_search = ADE.getString(R.string.menu_btn_search)
                ),
                shared_element_transition_name = null
            )
        )
        // Only drawable ids are given; the camera screens read their buttons and capture circles
        // from here.
        CameraRIDContainer.setShared(
            CameraRIDContainer(
                img_camera_apply_button = R.drawable.img_camera_apply_button,
                img_camera_back_button = R.drawable.img_camera_back_button,
                img_camera_cancel_button = R.drawable.img_camera_cancel_button,
                img_camera_gallery_button = R.drawable.img_camera_gallery_button,
                camera_photo_circle = R.drawable.camera_photo_circle,
                img_camera_switch_button = R.drawable.img_camera_switch_button,
                camera_video_circle = R.drawable.camera_video_circle,
                camera_video_stop = R.drawable.camera_video_stop,
            )
        )
        // Every attachment preview comes from an attach_preview() icon variant, one per file type,
        // with a generic file icon as well.
        AttachmentRIDContainer.setShared(
            AttachmentRIDContainer(
                doc_preview = SimpleIconName.img_attachments_doc.attach_preview(),
                docx_preview = SimpleIconName.img_attachments_docx.attach_preview(),
                xls_preview = SimpleIconName.img_attachments_xls.attach_preview(),
                xlsx_preview = SimpleIconName.img_attachments_xlsx.attach_preview(),
                txt_gallery_image = SimpleIconName.img_attachments_txt.attach_preview(),
                pdf_preview = SimpleIconName.img_attachments_pdf.attach_preview(),
                video_preview = SimpleIconName.img_attachments_video.attach_preview(),
                audio_preview = SimpleIconName.img_attachments_audio.attach_preview(),
                attachment_file = SimpleIconName.img_attachments_file.attach_preview()
            )
        )
        // Arguments are positional: delete and share icons, three nulls, then the remove and share
        // labels and the app chooser prompt.
        RIDContainerFileShare.setShared(
            RIDContainerFileShare(
                SimpleIconName.img_action_delete.action(),
                MapIconName.img_action_share.action(),
                null,
                null,
                null,
                R.string.menu_btn_remove,
                R.string.action_share,
                R.string.msg_choose_application
            )
        )

        WhatsNewRIDContainer.setShared(
            WhatsNewRIDContainer(
                button_close_whats_new_drawable = R.drawable.img_whats_new_close
            )
        )
        // The certificate list is read from a string array resource into a static property, so
        // every later use of CustomTrust gets the same list.
        CustomTrust.certificates = resources.getStringArray(R.array.certificates)

        // Both are process-wide static settings, applied once here for every map and legend.
        Map.setPseudo3dEnabledByDefault(true)
        FeatureLegend.ReverseLegend = true

        // The four actions match the four branches in wearEventsReceiver.onReceive; an action
        // added to only one side is never received or never handled.
        val filter = IntentFilter()
        filter.addAction(WearCommand.ACTION_ASK_LOCATION_PERMISSION)
        filter.addAction(WearCommand.ACTION_ASK_TRACK_PERMISSION)
        filter.addAction(WearCommand.ACTION_TURN_ON_GPS)
        filter.addAction(WearCommand.ACTION_SAVE_PROJECT)
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it. Earlier versions register through ContextCompat, which keeps the
        // receiver private to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wearEventsReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(
                this,
                wearEventsReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Subclasses supply the fields that feed the what's-new content.
     */
    abstract fun getRawFieldsForWhatsNew(): Array<Field>

    /**
     * Builds the SettingsManager that the base class is typed on, bound to this application
     * context.
     */
    override fun createSettings() = SettingsManager(this)

    override fun onVersionUpdate() {
        // Only the temporary default GeoPackage file is deleted; no other state is reset here.
        LayerManager.deleteTempDefaultGpkgFile()
    }

    override fun getWhatsNewResources() {
        // Does nothing when the brand defines no what's-new data.
        brandData.whatsNew?.setup(app = this)
    }

    /**
     * A when statement with no else branch: a flow type not listed below is ignored without error.
     */
    override fun presentFlow(flow: CMBasic.AppFlow) {
        val app = this
        // The lifecycle's current activity comes first, and the most recently created one is the
        // fallback. Only the CatalogFlow branch uses the result; the other branches start from the
        // flow's own activity or from lifecycle.currentActivity.
        val currentActivity = lifecycle.currentActivity ?: createdActivity?.get()
        // Null when neither exists or when the activity is not a BasicActivity.
        val activity = currentActivity as? BasicActivity<*>
        when (flow) {
            is CMSplash.ExplorerFlow -> {
                val intent = Intent(app, OpenActivity::class.java)
                // Each assignment replaces the previous flags, so the intent ends up with NEW_TASK
                // and CLEAR_TASK: OpenActivity starts in a fresh task with the old task cleared.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // The deep link data goes along, so OpenActivity can still act on it after the
                // handoff.
                intent.putExtra(
                    CMBasic.KEY_INTENT_DEEPLINK_DATA,
                    flow.deeplinkData as Serializable?
                )
                flow.activity.startActivity(
                    intent,
                    com.zenvozo.ade.R.anim.act_slide_in_left,
                    com.zenvozo.ade.R.anim.act_slide_out_left
                )
            }
            is CMOpen.RefreshFlow -> {
                (flow.activity as? Navigation)?.fragment?.let { fragment ->
                    if (fragment is ItemsFragment) {
                        fragment.refresh()
                    }
                }
            }
            is CMOpen.InvalidFlow -> {
                // Used as an expression with no else, so the when must cover every InvalidCmfType
                // value; adding a value stops this from compiling until it gets a message. A
                // DEVICE_ID failure shows the invalid device id text, and a KEY failure shows the
                // open-failed text.
                val message = when (flow.type) {
                    CMTypes.InvalidCmfType.DEVICE_ID -> Message(
                        R.string.header_sorry,
                        R.string.msg_invalid_device_id
                    )
                    CMTypes.InvalidCmfType.KEY -> Message(
                        R.string.header_sorry,
                        R.string.msg_open_failed
                    )
                }
                val import = flow.import
                // When an import is attached, the dialog gets a callback that opens the library;
                // without one, only the message is shown.
                if (import != null) {
                    with(flow) {
                        with(input) {
                            dialogsController.showDialog(
                                message.title,
                                message.description,
                                { import.onOpenLibrary() }
                            )
                        }
                    }
                } else {
                    flow.input.dialogsController.showMessage(message, null, null)
                }
            }
            is CMOpen.SimpleFlow -> {
                val intent = Intent(app, MainActivity::class.java)
                // MainActivity reads the ADD_LAYERS action together with the layers placed in the
                // Keeper.
                intent.action = BasicMainActivity.KEY_ACTION_ADD_LAYERS
                with(flow) {
                    intent.putExtra(
                        BasicMainActivity.KEY_INTENT_LAYERS_KEEPER,
                        Keeper(data = flow.legendLayers) as Serializable
                    )
                    intent.putExtra(
                        CMBasic.KEY_INTENT_DEEPLINK_DATA,
                        flow.deeplinkData as Serializable?
                    )
                }
                // Extras from flow.extras are put first; the ones merged from activityIntent come
                // after and replace any extra with the same key.
                flow.extras?.forEach { entry ->
                    intent.putExtra(entry.key, entry.value)
                }
                flow.activityIntent?.let { intent.putExtras(it) }
                with(flow) {
                    when (mode) {
                        CMOpen.Mode.START -> {
                            // Only START mode adds the project source, so MainActivity can open
                            // that project.
                            flow.source?.let { source ->
                                intent.putExtra(
                                    BasicMainActivity.KEY_INTENT_PROJECT_SOURCE,
                                    source as Serializable
                                )
                            }
                            // As in the explorer branch, each assignment replaces the last,
                            // leaving NEW_TASK and CLEAR_TASK, so MainActivity starts in a fresh
                            // task.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            with(flow) {
                                // flow.activity may be null, and then nothing is launched.
                                activity?.startActivity(
                                    intent,
                                    com.zenvozo.ade.R.anim.act_slide_in_left,
                                    com.zenvozo.ade.R.anim.act_slide_out_left
                                )
                            }
                        }
                        CMOpen.Mode.ADD -> {
                            // The intent is marked as coming from add mode.
                            intent.putExtra(BasicMainActivity.KEY_INTENT_IS_FROM_ADD_MODE, true)
                            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task
                            // is brought to the top and gets this intent through onNewIntent
                            // instead of a new instance being created; activities above it are
                            // closed.
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            with(flow) {
                                // Add mode slides in from the right, while start mode slides from
                                // the left.
                                activity?.startActivity(
                                    intent,
                                    com.zenvozo.ade.R.anim.act_slide_in_right,
                                    com.zenvozo.ade.R.anim.act_slide_out_right
                                )
                            }
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
            }
            is ObjectsOutputFlow -> {
                // Same reuse flags as add mode, so the detected rows open in an existing
                // MainActivity with the SHOW_INFO action.
                val intent = Intent(app, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.action = BasicMainActivity.KEY_ACTION_SHOW_INFO
                intent.putExtra(
                    BasicMainActivity.KEY_INTENT_DETECT_ROW_KEEPER,
                    flow.keeper as Serializable?
                )
                // Started from the lifecycle's current activity only, with no fallback and no
                // custom animation; with no current activity nothing happens.
                lifecycle.currentActivity?.startActivity(intent)
            }
            is EditableLayersList.CatalogFlow -> {
                // The clipboard inherited from the base is cleared before the GeoPackage screen
                // opens.
                clipboard = null
                val intent = Intent(app, GpkgActivity::class.java)
                with(flow) {
                    // The flow may adjust the intent first; the two extras put after it override
                    // any values it set under the same keys.
                    intentUpgrade?.invoke(intent)
                    intent.putExtra("CatalogFlow.key_intent_is_need_draw_feature", true)
                    intent.putExtra(
                        GpkgActivity.KEY_INTENT_GEOMETRY_TYPE,
                        flow.geometryType as Serializable?
                    )
                }
                // Uses the activity resolved at the top; if that is null, nothing is launched.
                activity?.startActivity(
                    intent,
                    com.zenvozo.ade.R.anim.act_slide_in_left,
                    com.zenvozo.ade.R.anim.act_slide_out_left
                )
            }
        }
    }

    override fun onActivityLifecycleEvent(activity: Activity, event: AppLifecycle.Event) {
        when (event) {
            // Each creation replaces the reference, so it always points at the newest created
            // activity.
            AppLifecycle.Event.CREATE -> {
                createdActivity = WeakReference(activity)
            }
            AppLifecycle.Event.DESTROY -> {
                // Cleared only when the destroyed activity is the one held. For example, if A is
                // created and then B, destroying A leaves B referenced, while destroying B clears
                // it even if A is still alive.
                if (createdActivity?.get() == activity) {
                    createdActivity = null
                }
            }
            else -> {
            }
        }
    }
}
