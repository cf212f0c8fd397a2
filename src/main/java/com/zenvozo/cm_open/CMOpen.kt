/*
 * Opens and imports map data. Files arrive from a view intent or a media result, are copied by
 * ImportDataTask, and are then routed by file type. Existing items go through openItem, which
 * opens layer items directly, downloads cloud items, and converts KMZ, shape and GPX items to
 * GeoPackage before importing them. Locked items pass through a chain of password dialogs with
 * UnlockDelegate callbacks and are then opened again. openLayerItems runs OpenItemsTask and ends
 * in a SimpleFlow, InvalidFlow or message. The companion's shared instance must be assigned before
 * the intent import path, which reads its schemes and types.
 */
package com.zenvozo.cm_open

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.Result
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.task.Task
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.broadcast.SOURCE_DID_ADD
import com.zenvozo.camera.domain.DEMediaResult
import com.zenvozo.carrymap.controls.core.action.ActionHandler
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.controls.core.explorer2.item.LockedItem
import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer
import com.zenvozo.carrymap.sdk.AppLifecycle
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.kml.KmlImportResult
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFileType
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.DeeplinkData
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_cloud.DownloadAction
import com.zenvozo.cm_dialog.DialogKey
import com.zenvozo.cm_dialog.DialogsController
import com.zenvozo.cm_dialog.IProgressView
import com.zenvozo.cm_recent.RecentManager
import com.zenvozo.cm_types.BasicCmfItem
import com.zenvozo.cm_types.BasicProjectItem
import com.zenvozo.cm_types.CMTypes
import com.zenvozo.cm_types.GPXItem
import com.zenvozo.cm_types.GpkgItem
import com.zenvozo.cm_types.KMZItem
import com.zenvozo.cm_types.MBTilesItem
import com.zenvozo.cm_types.ShapeItem
import com.zenvozo.cm_types.UnlockAction
import com.zenvozo.cmprj.ProjectSource
import java.io.File
import java.io.Serializable
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Settings read through the companion's shared instance. A URI whose scheme is in ignoreSchemes
 * opens the library instead of importing, and importableTypes limits which types an intent import
 * accepts. The default set includes ZIP but not PRJ or SHP.
 */
public class CMOpen(
    public val importedProjectItem: (ProjectSource) -> BasicProjectItem,
    public val ignoreSchemes: Set<String>,
    public val importableTypes: Set<BasicFileType> = setOf(
        BasicFileType.MAP_PACKAGE,
        BasicFileType.CMF2,
        BasicFileType.MB_TILES,
        BasicFileType.GPX,
        BasicFileType.GPKG,
        BasicFileType.KML,
        BasicFileType.KMZ,
        BasicFileType.ZIP
    )
) {

    public companion object {

        /**
         * Must be assigned before tryImport(Intent, ...) runs, because that method reads
         * shared.ignoreSchemes and shared.importableTypes; reading the property earlier throws
         * UninitializedPropertyAccessException.
         */
        public lateinit var shared: CMOpen

        /**
         * Created when the companion is first touched. Its init casts SDK.getContext() to
         * CMBasic.Application, so that access throws ClassCastException if the context is not such
         * an application.
         */
        @JvmField
        public val controller: Controller = Controller()
    }

    /**
     * Carries what each open or import call needs. handler receives invalidate and download
     * requests. disposeHelper is the first choice for the KMZ and shape tasks, and the activity's
     * helper is the fallback.
     */
    public class Input(public val deeplinkData: DeeplinkData<*>?,
                       public val mode: Mode,
                       public val isBasemapMode: Boolean,
                       public val dialogsController: DialogsController,
                       public val handler: OpenHandler?,
                       public val disposeHelper: DisposeHelper?) {

        /**
         * Maps isAddMode true to ADD and false to START. The fragment becomes the handler only if
         * it implements OpenHandler, and supplies a disposeHelper only if it is a BasicFragment;
         * otherwise each is null.
         */
        public constructor(
            deeplinkData: DeeplinkData<*>?,
            isAddMode: Boolean,
            isBasemapMode: Boolean,
            dialogsController: DialogsController,
            fragment: Fragment?
        ): this(deeplinkData, if (isAddMode) Mode.ADD else Mode.START, isBasemapMode, dialogsController, fragment as? OpenHandler, (fragment as? BasicFragment<*>)?.disposeHelper)
    }

    /**
     * Presented once items have opened. In this code source is always null, and activityIntent and
     * extras are set only for imports or ADD mode.
     */
    public class SimpleFlow(
        public val source: Source?,
        public val legendLayers: List<LegendLayer>,
        public val deeplinkData: DeeplinkData<*>?,
        public val mode: Mode,
        public val activityIntent: Intent?,
        public val extras: Map<String, Serializable>?,
    )  : CMBasic.AppFlow

    /**
     * Presented when OpenItemsTask reports an invalid CMF. It carries the input and the import
     * listener so the flow can continue the same open.
     */
    public class InvalidFlow(
        public val item: LayerItem,
        public val type: CMTypes.InvalidCmfType,
        public val input: Input,
        public val import: ImportFilesListener?,
    ) : CMBasic.AppFlow

    public class RefreshFlow(public val activity: Activity?) : CMBasic.AppFlow

    /**
     * START opens projects or standalone maps and refreshes the library after GeoPackage imports.
     * ADD opens any non-null layer item into the current session and logs menu_add events.
     */
    public enum class Mode {START, ADD}

    public class Controller {

        @JvmField
        public val executor: ExecutorService = Executors.newCachedThreadPool()
        private val recentManager = RecentManager()
        /**
         * Holds the latest KMZ or shape import task. The shape branch cancels the previous one
         * before replacing it.
         */
        @JvmField
        public var importTask: Task<*, *, *>? = null
        private val unlockProjectView = UnlockProjectView()

        /**
         * Forwards activity create, resume, save and destroy events to unlockProjectView. SAVE is
         * forwarded only when a bundle is present, and other events are ignored.
         */
        private val lifecycle = object : AppLifecycle(null) {
            override fun onActivityEvent(activity: Activity, event: AppLifecycle.Event, savedInstanceState: Bundle?) {
                when (event) {
                    AppLifecycle.Event.CREATE -> unlockProjectView.onCreate(activity, savedInstanceState)
                    AppLifecycle.Event.RESUME -> unlockProjectView.onResume(activity)
                    AppLifecycle.Event.SAVE -> savedInstanceState?.let { unlockProjectView.onSaveInstanceState(activity, it) }
                    AppLifecycle.Event.DESTROY -> unlockProjectView.onDestroy(activity)
                    else -> {}
                }
            }
        }

        init {
            (SDK.getContext() as CMBasic.Application<*, *>).registerActivityLifecycleCallbacks(lifecycle)
        }

        /**
         * Only the first media item is used, so an empty items list throws. The type comes from a
         * case-sensitive extension match. An unknown extension, a null URI or an activity that is
         * not a BasicActivity returns silently. A known but unsuitable type shows the "not
         * supported" message. For example, "trail.gpx" with suitableTypes {GPX} is copied into
         * directory.
         */
        public fun tryImport(result: DEMediaResult.Success, suitableTypes: Set<BasicFileType>, directory: File?, input: Input, doOnImport: (BasicFileType) -> Unit) {
            val fileName = result.items[0].fileInput.attachmentInput.name
            val ext = FileUtils.getExtension(fileName)
            // Case-sensitive here, while the intent path compares ignoring case, so "MAP.GPX" is
            // dropped here but accepted from an intent.
            val type = BasicFileType.entries.find { ext == it.ext } ?: return

            if (suitableTypes.contains(type)) {
                val fileInput = result.items[0].fileInput
                fileInput.uri?.let {
                    val activity = input.dialogsController.activity as? BasicActivity<*> ?: return
                    copyFile(
                        it, type, directory, input,
                        ImportFilesView(activity, null), doOnImport
                    )
                }
            } else {
                input.dialogsController.showInfo(Message(R.string.header_sorry, R.string.msg_file_is_not_supported))
            }
        }

        /**
         * Returns false only when there is no intent to read, the action is not ACTION_VIEW, or
         * there is no data URI. Every other case returns true, including a failed type check, so
         * the caller treats the intent as handled. A null intent falls back to the activity's own
         * intent.
         */
        public fun tryImport(intent: Intent?, activity: BasicActivity<*>, listener: ImportFilesListener?): Boolean {
            val view = ImportFilesView(activity, listener)
            val passedIntent = intent ?: activity.intent ?: return false
            val action = passedIntent.action ?: return false
            if (Intent.ACTION_VIEW != action) {
                return false
            }

            val uri = passedIntent.data ?: return false
            val scheme = uri.scheme

            if (scheme != null && shared.ignoreSchemes.contains(scheme)) {
                listener?.onOpenLibrary()
                return true
            }

            // Uses the URI's file name first and falls back to the MIME type; see getFileExtension
            // below.
            val ext = passedIntent.getFileExtension()
            // Match against all known file types, then check that the type may be imported
            val type = BasicFileType.entries.find { it.ext.equals(ext, true) }

            // The copy starts only from the save-file dialog's callback. It uses a START-mode
            // input with no handler and no dispose helper, and records the imported extension in
            // CMBasic.importedType.
            return if (type != null && shared.importableTypes.contains(type)) {
                view.createSaveFileDialog(ext) {
                    CMBasic.logEvent("import_file")
                    val input = Input(null, Mode.START, false, activity.dialogsController, null, null)
                    copyFile(uri, type, null, input, view, { CMBasic.importedType = it.ext })
                }
                true
            } else {
                // An unknown or non-importable type still returns true after showing the failure
                // dialog.
                view.createFileFailedDialog()
                true
            }
        }

        /**
         * After a successful password entry, the item is invalidated and reopened alone with a
         * null delegate. A second unlock request for that item therefore shows the dialog but does
         * not trigger another reopen.
         */
        public fun openItems(items: List<LayerItem>, input: Input) {
            openLayerItems(items, input, null, object : UnlockDelegate() {
                override fun onItemResult(item: LockedItem, success: Boolean) {
                    if (success) {
                        val layerItem = item as? LayerItem ?: return
                        input.handler?.invalidate(layerItem, false)
                        openLayerItems(listOf(layerItem), input, null, null)
                    }
                }
            })
        }

        /**
         * Branch order matters. A LayerItem opens directly. Any other item whose source is a
         * CloudSource is downloaded, even a KMZ item. Only after that are KMZ, shape and GPX items
         * converted to GeoPackage, and other items are ignored.
         */
        public fun openItem(item: Item?, input: Input, scanProjects: Boolean) {
            when {
                item is LayerItem -> {
                    openLayerItem(item, input, scanProjects, null)
                }
                item?.source is CloudSource -> {
                    DownloadAction().apply {
                        tag = true
                    }.perform(input.handler, item)
                }
                item is KMZItem -> {
                    // Target is a .gpkg named after the source inside AppDirectories.local, passed
                    // through FileUtils.getFreeName before use.
                    val gpkgFile = FileUtils.getFreeName(File(AppDirectories.local, "${item.source.name}.gpkg"))
                    // Without a dispose helper on either the input or the activity, the KMZ import
                    // does not start.
                    val dispose = input.disposeHelper ?: input.dialogsController.activity?.disposeHelper ?: return
                    // item.file must be non-null, or the !! throws before the task starts.
                    importTask = object : ImportKmzTask(input.dialogsController, dispose, item.file!!, gpkgFile) {
                        override fun onFinished(result: Result<KmlImportResult>) {
                            super.onFinished(result)

                            val msgKmzFailed = { dialogsController.showMessage(Message(R.string.header_sorry, R.string.msg_open_failed_kmz_file), null, null) }

                            when {
                                // An error and an empty import result both lead to the same
                                // "failed KMZ" message.
                                result.isError -> msgKmzFailed()
                                result.data.isEmpty() -> msgKmzFailed()
                                else -> {
                                    val msgCompleted = ADE.getString(R.string.msg_import_successful, gpkgFile.name)
                                    val activity = input.dialogsController.activity ?: return
                                    MaterialDialog.Builder(activity)
                                        .content(msgCompleted)
                                        .positiveText(R.string.dlg_btn_ok)
                                        .onAny { _, _ -> onFileToGPKGImported(gpkgFile, true, input) }
                                        .build()
                                        .show()
                                }
                            }
                        }
                    }.executeOnExecutor(executor)
                }
                item is ShapeItem -> {
                    Task.cancel(importTask)
                    val dispose = input.disposeHelper ?: input.dialogsController.activity?.disposeHelper ?: return
                    importTask = object : ImportShapeTask(dispose, item.file!!) {
                        override fun onPreExecute() {
                            super.onPreExecute()
                            // The task dialog is shown only when an activity exists. Exceptions
                            // while showing it are only printed, so the import still runs.
                            try {
                                if (input.dialogsController.activity == null) {
                                    return
                                } else {
                                    input.dialogsController.showTask(this, ADE.getString(R.string.msg_importing))
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }

                        override fun onFinished(result: Result<File>) {
                            super.onFinished(result)
                            // The task dialog is hidden before either outcome dialog appears.
                            input.dialogsController.hideTask()

                            if (result.isError) {
                                input.dialogsController.showMessage(Message(R.string.header_sorry, R.string.msg_import_failed), null, null)
                            } else {
                                val completedMsg = ADE.getString(R.string.msg_import_successful, result.data.name)
                                val activity = input.dialogsController.activity ?: return
                                MaterialDialog.Builder(activity)
                                    .content(completedMsg)
                                    .positiveText(R.string.dlg_btn_ok)
                                    .onAny { _, _ -> onFileToGPKGImported(result.data, false, input) }
                                    .build()
                                    .show()
                            }
                        }
                    }.executeOnExecutor(executor)
                }
                item is GPXItem -> {
                    // The same key is used to show the progress and to hide it on success or
                    // failure, so the matching dialog is removed.
                    val key = DialogKey.CUSTOM("converting", DialogKey.Behavior.DISMISS_SHOWED)
                    input.dialogsController.showProgress(key, ADE.getString(R.string.dlg_convert_title), false, null)
                    ImportGpx().execute(item, object : ImportGpx.Callback {
                        override fun onLoaded(gpkgFile: File) {
                            input.dialogsController.hideProgress(key)
                            input.dialogsController.showDialog(null, ADE.getString(R.string.msg_import_successful, gpkgFile.name)) { onFileToGPKGImported(gpkgFile, false, input) }
                        }

                        override fun onFailed() {
                            input.dialogsController.hideProgress(key)
                            input.dialogsController.showMessage(Message(R.string.header_sorry, R.string.msg_open_failed_gpx_file), null, null)
                        }
                    })
                }
            }
        }

        /**
         * Processes the items in order and returns the password dialog shown, or null if nothing
         * was shown.
         */
        public fun onUnlock(items: List<LayerItem>,
                     activity: BasicActivity<*>?,
                     withMapName: Boolean,
                     unlockDialog: MaterialDialog?,
                     delegate: UnlockDelegate?): MaterialDialog? {
            return onUnlockImpl(items.iterator(), activity, withMapName, unlockDialog, delegate)
        }

        /**
         * Walks the iterator recursively and skips items that are not locked. For [A locked, B
         * plain, C locked]: A's dialog gets rest [B, C]; after its result, B is skipped; C's
         * dialog gets rest []; then the empty iterator dismisses the dialog and calls onFinish
         * once.
         */
        private fun onUnlockImpl(iterator: Iterator<LayerItem>,
                                 activity: BasicActivity<*>?,
                                 withMapName: Boolean,
                                 unlockDialog: MaterialDialog?,
                                 delegate: UnlockDelegate?): MaterialDialog? {

            // A null activity stops the chain without calling onFinish.
            activity ?: return null
            if (!iterator.hasNext()) {
                unlockDialog?.dismiss()
                delegate?.onFinish()
                return null
            }

            val item = iterator.next()
            if (item !is LockedItem) {
                // The recursive call's dialog is discarded, and the caller gets the dialog that
                // was passed in.
                onUnlockImpl(iterator, activity, withMapName, unlockDialog, delegate)
                return unlockDialog
            }

            // Drains the remaining items into a list, because the iterator can be read only once
            // and both prepare and the next recursion need them.
            val rest = generateSequence { iterator.takeIf { iterator.hasNext() }?.next() }.toList()
            delegate?.prepare(rest, item)
            // The dialog is already dismissed when completion runs. The next recursion therefore
            // sees isShowing false and builds a fresh dialog for the next locked item.
            return showUnlockDialog(item, activity, withMapName, unlockDialog) { dialog, it ->
                delegate?.onItemResult(item, it)
                onUnlockImpl(rest.iterator(), activity, withMapName, dialog, delegate)
            }
        }

        private fun showUnlockDialog(
            lockedItem: LockedItem,
            activity: BasicActivity<*>,
            withMapName: Boolean,
            unlockDialog: MaterialDialog?,
            completion: (MaterialDialog, Boolean) -> Unit): MaterialDialog {

            // A still-showing dialog is returned unchanged, and this completion is never attached
            // to it.
            if (unlockDialog?.isShowing == true) {
                return unlockDialog
            }

            // alwaysCallInputCallback updates this on every edit, so the positive handler checks
            // the latest text; it stays null if nothing was typed.
            var password: String? = null
            val description = if (withMapName) {
                ADE.getString(R.string.msg_password_map_required, lockedItem.name)
            } else {
                ADE.getString(R.string.msg_password_required)
            }

            val dialog = MaterialDialog.Builder(activity)
                .title(R.string.header_password_required)
                .content(description)
                .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(null, password, false) { dialog, _ ->
                    val et = dialog.inputEditText ?: return@input
                    password = et.text.toString()
                }.alwaysCallInputCallback()
                .positiveText(R.string.dlg_btn_unlock)
                .cancelable(false)
                .negativeText(R.string.dlg_btn_cancel)
                .onPositive { dialog, _ ->
                    if (lockedItem.unlock(password)) {
                        dialog.dismiss()
                        activity.keyboardUtils.hide()
                        completion(dialog, true)
                    } else {
                        dialog.inputEditText?.error = activity.getString(R.string.msg_wrong_password)
                    }
                }.onNegative { dialog, _ ->
                    activity.keyboardUtils.hide()
                    dialog.dismiss()
                    completion(dialog, false)
                }.autoDismiss(false).show()

            return dialog
        }

        /**
         * Copies the URI through ImportDataTask behind a cancellable progress, then branches on
         * the file type. A failure, a cancel, or an exception while starting or handling the
         * result falls back to the listener's onOpenLibrary.
         */
        private fun copyFile(data: Uri, fileType: BasicFileType, directory: File?, input: Input, view: ImportFilesView, doOnImport: (BasicFileType) -> Unit) {
            try {
                // A null directory uses the task's two-argument constructor.
                val task = directory?.let { ImportDataTask(data, fileType.ext, directory) } ?: ImportDataTask(data, fileType.ext)
                view.showProgress(ADE.getString(R.string.msg_importing), true, object : IProgressView.Callback {
                    override fun onNegativeClicked() {
                        task.cancel()
                    }
                })

                task.execute(object : ImportDataTask.Callback {

                    override fun onLoaded(filePath: String) {
                        view.hideProgress()
                        try {
                            when (fileType) {
                                // Maps are recorded and then opened from the confirmation dialog
                                // without scanning projects. The import view is passed only in
                                // START mode, so the import event and imported-data extras apply
                                // only there.
                                BasicFileType.CMF2, BasicFileType.MB_TILES -> {
                                    doOnImport(fileType)

                                    view.createDialog(R.string.msg_file_opening, R.string.dlg_btn_ok) {
                                        val layerItem = CMTypes.shared.getItem(filePath) as? LayerItem ?: return@createDialog
                                        openLayerItem(
                                            layerItem,
                                            input,
                                            false,
                                            if (input.mode == Mode.START) view else null
                                        )
                                    }
                                }
                                // Data formats are only recorded and reported as imported; nothing
                                // is opened here.
                                BasicFileType.GPKG, BasicFileType.KML, BasicFileType.KMZ, BasicFileType.GPX, BasicFileType.ZIP -> {
                                    doOnImport(fileType)
                                    view.fileImportedDialog()
                                }
                                // For a map package, doOnImport is handed to the view instead of
                                // being called here.
                                BasicFileType.MAP_PACKAGE -> {
                                    view.projectImportedDialog(
                                        filePath,
                                        fileType.ext,
                                        doOnImport
                                    )
                                }
                                // Reached only if a caller's suitable or importable types include
                                // PRJ or SHP.
                                BasicFileType.PRJ, BasicFileType.SHP -> {
                                    view.createFileFailedDialog()
                                }
                                else -> {}
                            }
                        } catch (ex: Exception) {
                            view.importFilesListener?.onOpenLibrary()
                        }
                    }

                    override fun onFailed() {
                        view.hideProgress()
                        view.importFilesListener?.onOpenLibrary()
                    }

                    override fun onCancelled() {
                        view.hideProgress()
                        view.importFilesListener?.onOpenLibrary()
                    }
                })
            } catch (ex: Exception) {
                view.importFilesListener?.onOpenLibrary()
            }
        }

        /**
         * An item in the UnlockAction state gets the password flow first. On success it is
         * invalidated and this whole method runs again; on cancel the import listener opens the
         * library. A null item skips the unlock check.
         */
        private fun openLayerItem(layerItem: LayerItem?, input: Input, scanProjects: Boolean, view: ImportFilesView?) {
            val unlockDelegate = object : UnlockDelegate() {
                override fun onItemResult(item: LockedItem, success: Boolean) {
                    if (success) {
                        input.handler?.invalidate(item as LayerItem, false)
                        openLayerItem(layerItem, input, scanProjects, view)
                    } else {
                        view?.importFilesListener?.onOpenLibrary()
                    }
                }
            }

            if (layerItem?.state is UnlockAction) {
                onUnlockImpl(listOf(layerItem).iterator(), input.dialogsController.activity as? BasicActivity<*>, false, null, unlockDelegate)
                return
            }

            when (input.mode) {
                Mode.START -> {
                    when (layerItem) {
                        is BasicProjectItem -> unlockProjectView.openProject(layerItem)

                        is BasicCmfItem, is MBTilesItem -> {
                            // True only for a FileSource whose exists() reports true; any other
                            // source counts as not a file.
                            val isFile = when (layerItem.source) {
                                is FileSource -> (layerItem.source as FileSource).exists()
                                else -> false
                            }

                            // With an existing file and scanProjects set, the item goes to
                            // OpenMainFileView. Its listener either opens the map, always logging
                            // the event, or opens a project.
                            if (isFile && scanProjects) {
                                val openMainFileView =
                                    OpenMainFileView(
                                        input.dialogsController,
                                        object : OpenMainFileView.Listener {
                                            override fun openMapFile(item: LayerItem) {
                                                val event = when (item) {
                                                    is BasicCmfItem -> if (item.isValidCmf) "library_mymaps_open_cmf2" else null
                                                    is MBTilesItem -> "library_mymaps_open_mbtiles"
                                                    else -> null
                                                }
                                                if (event != null) {
                                                    CMBasic.logEvent(event)
                                                }
                                                openLayerItems(
                                                    listOf(item),
                                                    input,
                                                    view,
                                                    unlockDelegate
                                                )
                                            }

                                            override fun openProject(item: BasicProjectItem) {
                                                unlockProjectView.openProject(item)
                                            }
                                        })

                                openMainFileView.openMap(layerItem)
                            } else {
                                // Outside the scan path, the open event is logged only when the
                                // open comes from an import view.
                                if (view != null) {
                                    val event = when (layerItem) {
                                        is BasicCmfItem -> if (layerItem.isValidCmf) "library_mymaps_open_cmf2" else null
                                        is MBTilesItem -> "library_mymaps_open_mbtiles"
                                        else -> null
                                    }
                                    if (event != null) {
                                        CMBasic.logEvent(event)
                                    }
                                }

                                openLayerItems(listOf(layerItem), input, view, unlockDelegate)
                            }
                        }

                        else -> {
                            // Any other item, including a null one in START mode, shows a message.
                            // It is the "open a project first" message for GeoPackage items and
                            // the "add a CMF first" message otherwise.
                            val msg = if (layerItem is GpkgItem) {
                                R.string.act_library_need_open_project_first
                            } else {
                                R.string.msg_should_add_cmf_first
                            }

                            input.dialogsController.showMessage(Message(R.string.header_attention, msg), null, null)
                        }
                    }
                }

                Mode.ADD -> {
                    // ADD mode ignores a null item but opens every other kind, logging an event
                    // only for the three named kinds.
                    if (layerItem == null) {
                        return
                    }

                    val event = when (layerItem) {
                        is BasicCmfItem -> "menu_add_cmf2"
                        is MBTilesItem -> "menu_add_mbtiles"
                        is GpkgItem -> "menu_add_lyr"
                        else -> null
                    }
                    if (event != null) {
                        CMBasic.logEvent(event)
                    }

                    openLayerItems(listOf(layerItem), input, view, unlockDelegate)
                }
            }
        }

        /**
         * Does nothing unless the activity is a BasicActivity. Every task callback hides the
         * default progress before acting: load presents a SimpleFlow, unlock starts the password
         * flow with delegate, download goes to the handler, invalid presents an InvalidFlow, and
         * failure shows a message.
         */
        private fun openLayerItems(items: List<LayerItem>, input: Input, view: ImportFilesView?, delegate: UnlockDelegate?) {
            val activity = input.dialogsController.activity as? BasicActivity<*> ?: return
            val task = OpenItemsTask(items, input.isBasemapMode, view != null)

            try {
                // A single item waiting for download shows no progress
                if (items.size != 1 || items[0].state !is DownloadAction) {
                    input.dialogsController.showProgress(DialogKey.DEFAULT, ADE.getString(R.string.msg_opening), true, object : IProgressView.Callback {
                        override fun onNegativeClicked() {
                            task.cancel()
                        }
                    })
                }
            } catch (ex: Exception) {
                // A failure while showing progress is only printed; the task still runs.
                ex.printStackTrace()
            }

            task.execute(object : OpenItemCallback {

                override fun onLoaded(layers: List<LegendLayerImpl>) {
                    input.dialogsController.hideProgress(DialogKey.DEFAULT)
                    try {
                        // Records each opened item with the recent manager before the flow is
                        // presented.
                        items.forEach { recentManager.put(it) }
                        // The imported-data extra marks opens that came from an import, and the
                        // activity intent is forwarded only for those or for ADD mode.
                        val extras = if (view != null) mapOf(CMBasic.KEY_INTENT_IS_FROM_IMPORTED_DATA to true) else null
                        val intent = if (view != null || input.mode == Mode.ADD) activity.intent else null
                        val simpleFlow = SimpleFlow(null, layers, input.deeplinkData, input.mode, intent, extras)
                        CMBasic.presentFlow(simpleFlow)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                override fun onUnlock(item: LayerItem) {
                    input.dialogsController.hideProgress(DialogKey.DEFAULT)
                    onUnlockImpl(listOf(item).iterator(), activity, false, null, delegate)
                }

                override fun onDownload(item: LayerItem) {
                    input.dialogsController.hideProgress(DialogKey.DEFAULT)
                    input.handler?.onDownload(DownloadAction().apply { tag = true }, item)
                }

                override fun onInvalid(item: LayerItem, type: CMTypes.InvalidCmfType) {
                    input.dialogsController.hideProgress(DialogKey.DEFAULT)
                    // The import listener is passed on, so the invalid-file flow can return to the
                    // library.
                    CMBasic.presentFlow(InvalidFlow(item, type, input, view?.importFilesListener))
                }

                override fun onFailed(message: Message) {
                    input.dialogsController.hideProgress(DialogKey.DEFAULT)
                    if (view != null) {
                        // From an import, the failure dialog's action opens the library; otherwise
                        // only the message is shown.
                        input.dialogsController.showDialog(message.title, message.description) { view.importFilesListener?.onOpenLibrary() }
                    } else {
                        input.dialogsController.showMessage(message, null, null)
                    }
                }

                override fun onCancelled() {
                    input.dialogsController.hideProgress(DialogKey.DEFAULT)
                }
            })
        }

        /**
         * Imports the GeoPackage on a new cached pool for each call. START mode broadcasts
         * SOURCE_DID_ADD and presents a RefreshFlow. ADD mode opens the resulting layers with no
         * view or delegate. A failure is ignored.
         */
        private fun onFileToGPKGImported(gpkgFile: File, reverse: Boolean, input: Input) {
            GpkgImportTask().execute(gpkgFile, false, Executors.newCachedThreadPool(), object : GpkgImportTask.Callback {
                override fun onLoaded(layerItems: List<LayerItem>) {
                    if (input.mode == Mode.START) {
                        SOURCE_DID_ADD().send("")
                        CMBasic.presentFlow(RefreshFlow(input.dialogsController.activity))
                    } else {
                        // Collections.reverse reorders the task's list in place, so the list must
                        // be mutable.
                        if (reverse) Collections.reverse(layerItems)
                        openLayerItems(layerItems, input, null, null)
                    }
                }

                override fun onFailed() {
                    // empty
                }
            })
        }
    }

    /**
     * No-op hooks for the unlock chain. prepare runs before each password dialog with the items
     * still queued, onItemResult runs after each answer, and onFinish runs once when the queue is
     * exhausted with an activity present.
     */
    public open class UnlockDelegate {

        public open fun prepare(rest: List<LayerItem>, lockedItem: LockedItem) {
            // empty
        }

        public open fun onItemResult(item: LockedItem, success: Boolean) {
            // empty
        }

        public open fun onFinish() {
            // empty
        }
    }

    public interface OpenHandler : ActionHandler, DownloadAction.Handler<Item> {
        /**
         * Called before a locked item that was unlocked is reopened, with forDownload false.
         */
        public fun invalidate(item: LayerItem, forDownload: Boolean)
    }

}

/**
 * Takes the extension from the data URI's file name. If there is none, it falls back to MIME type
 * substrings checked in the order kml, kmz, zip. For example, "application/zip" gives "zip", and a
 * type containing both "kml" and "zip" gives "kml". Returns null when neither source matches.
 */
fun Intent.getFileExtension(): String? {
    var extension = FileUtils.getExtension(FileUtils.getFileName(data))
    if (extension == null && type != null) {
        if (type!!.contains("kml")) extension = "kml"
        else if (type!!.contains("kmz")) extension = "kmz"
        else if (type!!.contains("zip")) extension = "zip"
    }
    return extension
}
