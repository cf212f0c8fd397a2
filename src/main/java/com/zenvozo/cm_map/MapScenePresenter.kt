/*
 * Coordinates the map screen. It turns incoming intent data into an opened project or a list of
 * layers to add, and keeps LayersStorage, the ProjectManager's workspace, the map view and the
 * legend menu in step. It also drives saving, renaming and autosave. The view is bound at
 * construction and cleared by pause and unbindView, so nearly every view access is null-safe.
 * Layer adding runs through AddLegendLayerTask and SpatialReferenceTask, recorded in tasks so
 * unbindView can cancel them. Saves report back through SaveListener objects that update
 * ProjectSourceRepository, the shown project name and the recent-project preferences.
 */
package com.zenvozo.cm_map

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.widget.Toast
import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource
import com.zenvozo.carrymap.sdk.cmf.CMMapLayer
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.services.mapboxtile.MapboxTilesMapLayer
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.IMapViewRepository
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_project_session.SaveListener
import com.zenvozo.cm_recent.Recent
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.cmprj.Workspace
import com.zenvozo.cmstandard_project_session.LayersStorage
import com.zenvozo.cmstandard_project_session.ProjectCreateResult
import com.zenvozo.cmstandard_project_session.ProjectSavingState
import com.zenvozo.cmstandard_settings.SettingsManager
import com.zenvozo.graphic_notes.GraphicNoteLayer
import com.zenvozo.graphic_notes.GraphicNoteSource
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread
import java.io.File
import java.io.IOException

class MapScenePresenter(view: IMapScene) {

    /**
     * Null between unbindView and the next bindView; callbacks that outlive the view must check it
     * before use.
     */
    var view: IMapScene? = null
        private set

    /**
     * Ordered legend layers of the screen, shared with the callback classes, which add and remove
     * through it directly.
     */
    internal val layersStorage: LayersStorage

    /**
     * Set from a ProjectSource when a project is opened, or as an autosaved project when layers
     * arrive without one or a new name is given.
     */
    var projectManager: ProjectManager? = null
        private set

    private val sharedPreferences: SharedPreferences

    private val settingsManager: SettingsManager

    var mapViewRepository: IMapViewRepository? = null
    var intentData: IntentData? = null

    val projectSourceRepository: ProjectSourceRepository

    /**
     * Tasks still running for this presenter; callbacks remove their own task when done, and
     * unbindView cancels and clears the rest.
     */
    internal val tasks = ArrayList<ITask>()

    fun bindView(view: IMapScene?) {
        this.view = view
    }

    init {
        this.view = view
        val basicActivity = view.mapSceneActivity
        layersStorage = LayersStorage(basicActivity)
        // Recent-project preferences, written by setIsOpenRecentProject.
        sharedPreferences = basicActivity.getSharedPreferences(
                Recent.OPEN_RECENT,
                Context.MODE_PRIVATE
        )
        // The cast requires CMBasic.settings to be a SettingsManager, otherwise construction
        // throws ClassCastException.
        settingsManager = CMBasic.settings as SettingsManager
        projectSourceRepository = ProjectSourceRepository(basicActivity)
    }

    fun openLayers() {
        val intentData = intentData ?: return
        openLayers(intentData)
    }

    /**
     * Restoring from a tracked activity reuses the stored layers and the remembered project
     * source; otherwise the intent supplies both. With no layers only a project is opened; with
     * layers the feature-draw, workspace or plain-add path is chosen.
     */
    fun openLayers(intentData: IntentData) {
        val projectSource: ProjectSource?
        val legendLayers: List<LegendLayerImpl>
        if (intentData.isTrackRestoreActivity) {
            projectSource = projectSourceRepository.projectSource
            legendLayers = layersStorage.readStoredLegendLayers() ?: emptyList()
            for (layer in legendLayers) {
                // Restored layers without a loaded map layer stay in the list but are not put on
                // the map.
                val mapLayer = layer.mapLayer ?: continue
                view?.mapSceneAddLayer(mapLayer)
            }
        } else {
            // A fresh start with neither a project from the intent nor an open one clears the
            // remembered source.
            if (intentData.projectSource == null && projectManager == null) {
                projectSourceRepository.projectSource = null
            }
            projectSource = intentData.projectSource
            legendLayers = intentData.legendLayers
        }
        val view = this.view
        // Opening a project without layers only creates the ProjectManager; an IOException shows a
        // message instead of propagating.
        if (legendLayers.isEmpty()) {
            if (projectSource != null) {
                try {
                    projectManager = ProjectManager(projectSource)
                } catch (ignore: IOException) {
                    val message = Message(
                            R.string.header_sorry,
                            R.string.msg_failed_open_project,
                    )
                    showMessage(message)
                }
            }
            return
        }
        val needDrawFeature = intentData.isNeedDrawFeature
        val featureCreationData = intentData.featureCreationData
        // Drawing uses the first intent layer, swapped for a stored layer with the same source if
        // one exists, and returns silently when no project is open.
        if (needDrawFeature && featureCreationData != null) {
            val legendLayer = getLegendLayer(legendLayers[0])
            val projectManager = projectManager ?: return
            projectManager.workspace.addLayer(
                    legendLayer,
                    false,
                    isCascadeToggle,
            )
            view?.mapSceneMap
                    ?.mapViewPresenter
                    ?.startDraw(legendLayer!!, featureCreationData)
        } else if (projectSource != null) {
            openWorkspace(projectSource, legendLayers)
        } else {
            // Auto-saving of the map state is switched on only when this is the first content on
            // the map.
            if (layersStorage.isEmpty) {
                view?.mapSceneMap?.mapViewSetAutoSaveMapState()
            }
            val addedManually = intentData.isFromAddMode
            openLayers(legendLayers, addedManually)
        }
    }

    /**
     * Looks for a stored, loaded layer with the same source as the given one, skipping
     * DeletedSource layers whose file is gone. On a match the given layer's map layer is disposed
     * and the stored one returned, so the map does not get a duplicate; otherwise the given layer,
     * even null, comes back unchanged.
     */
    private fun getLegendLayer(legendLayer: LegendLayerImpl?): LegendLayerImpl? {
        val layers = layersStorage.legendLayers
        for (layer in layers) {
            layer.mapLayer ?: continue
            val source = layer.source
            val deletedSource = if (source is DeletedSource) {
                source
            } else {
                null
            }
            if (deletedSource != null && !deletedSource.exists()) {
                continue
            }
            if (legendLayer?.source != layer.source) {
                continue
            }
            legendLayer?.mapLayer?.dispose()
            return layer
        }
        return legendLayer
    }

    /**
     * Replaces the ProjectManager with one for the given source, records it as recent, starts
     * autosave, then adds the layers to storage, menu and map. When the project has a saved
     * position, a TempLayerListener waits until as many layers have loaded as were added before
     * moving the camera there.
     */
    private fun openWorkspace(projectSource: ProjectSource, layers: List<LegendLayerImpl>) {
        try {
            projectManager = ProjectManager(projectSource)
            val view = view
            projectSource?.let {
                view?.mapSceneMenu?.setProjectName(it.name)
                setIsOpenRecentProject()
            }
            projectManager?.startAutoSaving(mapViewRepository)
            var layersCount = 0
            //layer come from large index to small
            for (layer in layers.asReversed()) {
                if (layersStorage.add(layer)) {
                    view?.mapSceneMenu?.addLegendLayer(layer)
                }
                layer.mapLayer?.let {
                    // Only layers with a map layer are counted, matching the number of load events
                    // the listener waits for; for example four layers with one unloaded give a
                    // count of three.
                    layersCount++
                    view?.mapSceneAddLayer(it)
                }
            }
            val mapPosition = projectManager?.metadata?.position
            // Without a saved position or any map layer there is nothing to wait for, so no
            // listener is installed.
            if (mapPosition == null || layersCount == 0) {
                return
            }
            val listener = TempLayerListener(layersCount, mapPosition, this)
            view?.mapSceneMap?.mapView?.addLayerListener(listener)
        } catch (ignore: IOException) {
            val message = Message(R.string.header_sorry, R.string.msg_failed_open_project)
            showMessage(message)
        }
    }

    internal fun showMessage(message: Message) {
        view?.mapSceneActivity?.dialogsController?.showInfo(message)
    }

    /**
     * With an open project the layers are added and autosave restarts if a view is bound.
     * Otherwise an autosaved project with the default name is created first, and the
     * recent-project entry is written once adding completes. The app-review event fires only for
     * manually added layers.
     */
    private fun openLayers(layers: List<LegendLayerImpl>, addedManually: Boolean) {
        val projectManager = projectManager
        if (projectManager != null) {
            addLayers(layers) {
                if (addedManually) {
                    AppReview.onAddLayersEvent(view?.mapSceneActivity)
                }
            }
            if (view != null) {
                projectManager.startAutoSaving(mapViewRepository)
            }
        } else {
            this.projectManager = ProjectManager.createAutosaved(
                    ADE.getString(R.string.frg_legend_txt_project_name)
            )
            addLayers(layers) {
                setIsOpenRecentProject()
                if (addedManually) {
                    AppReview.onAddLayersEvent(view?.mapSceneActivity)
                }
            }
        }
    }

    /**
     * Stores the project name when its file exists and clears it otherwise. The pointer is
     * overwritten for each CMMapLayer or MapboxTilesMapLayer, so the last such layer in storage
     * order wins; with none, any earlier pointer is kept.
     */
    private fun setIsOpenRecentProject() {
        val editor = sharedPreferences.edit()
        val projectSource = projectManager?.source
        if (projectSource != null && isProjectFileExists()) {
            editor.putString(CMMap.shared.RECENT_PROJECT_NAME, projectSource.name)
        } else {
            editor.remove(CMMap.shared.RECENT_PROJECT_NAME)
        }
        val layers = layersStorage.legendLayers
        for (l in layers) {
            when (l.mapLayer) {
                is CMMapLayer,
                is MapboxTilesMapLayer -> editor.putString(CMMap.shared.RECENT_PROJECT_POINTER, l.source.pointer)
                else -> Unit
            }
        }
        editor.apply()
    }

    /**
     * Without a ProjectManager nothing is added; the task runs on the shared serial background
     * thread and reports to a new AddLayersCallback.
     */
    private fun addLayers(layers: List<LegendLayerImpl>, layersAddedRunnable: Runnable) {
        val projectManager = projectManager ?: return
        val addLegendLayerTask = AddLegendLayerTask(projectManager)
        tasks.add(addLegendLayerTask)
        addLegendLayerTask.execute(
                SerialBackgroundThread.shared(),
                layers,
                AddLayersCallback(this, projectManager, layersAddedRunnable, addLegendLayerTask)
        )
    }

    /**
     * A message selects a save whose listener reports progress; a method refreshes the recent
     * entry and opens the explorer without saving; neither means a plain save of the current
     * project.
     */
    internal fun saveProjectImpl(
            message: Message?,
            method: OpenMethod?,
            callback: ((ProjectCreateResult) -> Unit)? = null
    ) {
        when {
            message != null -> {
                val saveListener = getSaveListener(method, callback)
                showSaveSnackBar(saveListener)
            }
            method != null -> {
                setIsOpenRecentProject()
                method.openExplorer()
            }
            else -> {
                projectManager?.save(projectSourceListener, mapViewRepository)
            }
        }
    }

    /**
     * Updates menu, workspace and map but not layersStorage, so callers remove from storage
     * themselves. Map layers that are already disposed are not passed to the map presenter.
     */
    internal fun removeLegendLayer(legendLayer: LegendLayerImpl, needsReinitMessage: Boolean) {
        view?.mapSceneMenu?.removeLegendLayer(legendLayer)
        projectWorkspace?.removeLayer(legendLayer)
        val mapLayer = legendLayer.mapLayer
        if (mapLayer != null && !mapLayer.isDispose) {
            view?.mapSceneMap?.mapViewPresenter?.onRemoveLayer(mapLayer, needsReinitMessage)
        }
    }

    private fun getOpenMethod() = object : OpenMethod {
        override fun openExplorer() {
            val parent = view?.mapSceneMenu?.getParent() ?: return
            parent.menuParentOpenLibrary()
        }
    }

    /**
     * A new listener object is built on every read of this property.
     */
    private val projectSourceListener: SaveListener
        get() = object : SaveListener {

            override fun onSaved(source: ProjectSource) {
                projectSourceRepository.projectSource = source
            }

            override fun onFailed(message: Message) {
                Toast.makeText(ADE.getContext(), message.description, Toast.LENGTH_LONG).show()
            }

            override fun onSaving(source: ProjectSource) {

            }
        }

    /**
     * After the progress listener's own handling, opens the explorer when a method is given or
     * restarts autosave otherwise, then passes the saved file to the callback if the source is
     * non-null.
     */
    private fun getSaveListener(
            openMethod: OpenMethod?,
            callback: ((ProjectCreateResult) -> Unit)?
    ): SaveListener {
        return object : ProgressSaveListener() {
            override fun onSaved(source: ProjectSource?) {
                super.onSaved(source)
                setIsOpenRecentProject()
                if (openMethod != null) {
                    openMethod.openExplorer()
                } else {
                    projectManager?.startAutoSaving(mapViewRepository)
                }
                source?.let {
                    callback?.invoke(
                            ProjectCreateResult.WithFile.SUCCESS(it.file)
                    )
                }
            }
        }
    }

    val projectSource: ProjectSource?
        get() = projectManager?.source

    val projectWorkspace: Workspace?
        get() = projectManager?.workspace

    internal val mapSpatialReference: SpatialReference?
        get() = mapViewRepository?.spatialReference

    /**
     * Adds every project layer to the workspace before saving so the saved project contains them.
     * Returns early without a project or source, and skips the save when no map view repository is
     * bound.
     */
    private fun showSaveSnackBar(saveListener: SaveListener) {
        val projectManager = projectManager ?: return
        val projectSource = projectSource ?: return
        val layers = layersStorage.projectLayers
        for (l in layers) {
            val b = l.mapLayer?.isVisible
            projectManager.workspace.addLayer(l, false, false)
            if (b != null) {
                l.mapLayer?.isVisible
            }
        }
        view?.mapSceneMenu?.setProjectName(projectSource.name)
        mapViewRepository?.let {
            projectManager.save(saveListener, it)
        }
    }

    /**
     * Replaces each stored layer whose DeletedSource no longer exists with a placeholder that has
     * no map layer but keeps its name and position, and removes the old map layer from the map.
     * The menu is then refreshed with the list reversed, and the imported-data extra is cleared
     * after firing its review event so it fires once.
     */
    fun resume() {
        val layers = ArrayList<LegendLayerImpl>()
        for (l in layersStorage.legendLayers) {
            val source = l.source
            val deletedSource = if (source is DeletedSource) {
                source
            } else {
                null
            }
            if (deletedSource != null && !deletedSource.exists()) {
                val layer = LegendLayerImpl(l.source, null, l.name, l.description)
                // Replacing by index keeps the layer at its place in the legend order.
                val index = layersStorage.legendLayers.indexOf(l)
                layersStorage.legendLayers[index] = layer
                l.mapLayer?.let {
                    view?.mapSceneMap?.mapViewPresenter?.onRemoveLayer(it, false)
                }
            }
        }
        layersStorage.removeAll(layers)
        val legendLayers = layersStorage.legendLayers
        val listToUpdate: List<LegendLayerImpl> = legendLayers.asReversed()
        view?.mapSceneMenu?.updateLayers(listToUpdate)
        val isFromImportedData = view?.mapSceneActivity?.intent?.getBooleanExtra(
                CMBasic.KEY_INTENT_IS_FROM_IMPORTED_DATA,
                false
        )
        if (isFromImportedData == true) {
            view?.mapSceneActivity?.intent?.removeExtra(
                    CMBasic.KEY_INTENT_IS_FROM_IMPORTED_DATA,
            )
            AppReview.onImportDataEvent(view?.mapSceneActivity)
        }
    }

    /**
     * Runs the rename on AsyncTask's serial executor, off the main thread, and posts the name
     * update or the failure message back to the main thread.
     */
    fun onSaveProject(newName: String) {
        AsyncTask.SERIAL_EXECUTOR.execute {
            try {
                val projectManager = projectManager ?: return@execute
                projectManager.rename(
                        newName,
                        RenameSaveListener(this, projectManager),
                        mapViewRepository,
                        layersStorage.projectLayers,
                )
                MainThread.getInstance().post {
                    view?.mapSceneMenu?.setProjectName(projectManager.source.name)
                }
            } catch (ex: IOException) {
                MainThread.getInstance().post {
                    showMessage(Message(R.string.header_sorry, R.string.msg_failed_rename_file))
                }
            }
        }
    }

    fun pause() {
        unbindView()
    }

    /**
     * Saves on back only for a project that already has a file; a project without one is left
     * unsaved.
     */
    fun onBackPressed() {
        val projectManager = projectManager ?: return
        if (!projectManager.isProjectFileExists) {
            return
        }
        projectManager.save(projectSourceListener, mapViewRepository)
    }

    internal interface OpenMethod {
        fun openExplorer()
    }

    /**
     * Shared success path for saves: records the new source, outside the lite build shows the
     * rename snackbar and name, then moves the graphic-notes file and updates the recent-project
     * preferences. A null source ends it at once.
     */
    private open inner class ProgressSaveListener : SaveListener {
        override fun onSaved(source: ProjectSource?) {
            source ?: return
            projectSourceRepository.projectSource = source
            if (!ADE.getBool(R.bool.is_lite_carrymap)) {
                view?.let { view ->
                    source.name?.let { name ->
                        view.mapSceneShowProjectRenameSnackBar(this@MapScenePresenter, name)
                        view.mapSceneMenu?.setProjectName(name)
                    }
                }
            }
            updateGraphicNotesFile()
            setIsOpenRecentProject()
        }

        override fun onFailed(message: Message) {
            showMessage(message)
        }

        override fun onSaving(source: ProjectSource) {

        }

    }

    /**
     * Moves the first graphic-notes layer's storage next to the project file: its source directory
     * becomes the file's parent, and its GPKG file becomes .graphic_notes.gpkg in that directory.
     * Nothing changes without a project file or a parent directory.
     */
    internal fun updateGraphicNotesFile() {
        val layer = layersStorage.mainLayers.firstOrNull {
            it.mapLayer is GraphicNoteLayer
        }
        val graphicNoteLayer = layer?.mapLayer as? GraphicNoteLayer

        val file = projectSource?.file ?: return
        val directory = file.parentFile ?: return
        val source = layer?.source as? GraphicNoteSource

        source?.directory = directory
        graphicNoteLayer?.file = File(directory, ".graphic_notes.gpkg")
    }

    /**
     * Any exception while reading the setting counts as cascade mode off.
     */
    internal val isCascadeToggle: Boolean
        get() = try {
            settingsManager.isCascadeModeOn()
        } catch (e: Exception) {
            false
        }

    fun onAddLayer() {
        projectManager?.stopAutoSaving()
    }

    /**
     * GPKG layers get their title and a description naming the package file before adding; the
     * layer reaches storage and map only if the workspace accepts it.
     */
    fun addLayerByWear(legendLayer: LegendLayerImpl) {
        val mapLayer = legendLayer.mapLayer
        if (mapLayer is GPKGMapLayer) {
            val name = (mapLayer.name ?: "")
            val description = ADE.getString(R.string.txt_layer_belongs_to_gpkg, mapLayer.file.name ?: "")
            mapLayer.titleObservable?.accept(name, true)
            mapLayer.descriptionObservable?.accept(description, true)
        }
        if (addLegendLayer(legendLayer)) {
            onAddLegendLayer(legendLayer)
        }
    }

    /**
     * Removes stored placeholder layers, those without a map layer whose non-null source pointer
     * equals the new layer's, so a reloaded layer replaces its placeholder; then adds the new
     * layer to storage, menu and map.
     */
    fun onAddLegendLayer(legendLayer: LegendLayerImpl) {
        val layersForRemove = ArrayList<LegendLayerImpl>()
        for (l in layersStorage.legendLayers) {
            if (l.mapLayer == null) {
                if (l.source.pointer != null && l.source.pointer == legendLayer.source.pointer) {
                    layersForRemove.add(l)
                    view?.mapSceneMenu?.removeLegendLayer(l)
                }
            }
        }
        layersStorage.removeAll(layersForRemove)
        layersStorage.add(legendLayer)
        view?.mapSceneMenu?.addLegendLayer(legendLayer)
        legendLayer.mapLayer?.let {
            view?.mapSceneAddLayer(it)
        }
    }

    fun onRemoveLayer(legendLayer: LegendLayerImpl) {
        layersStorage.remove(legendLayer)
        removeLegendLayer(legendLayer, true)
    }

    fun isProjectFileExists(): Boolean {
        return projectManager?.isProjectFileExists == true
    }

    /**
     * Invalid names only show a message. With a project it is renamed and saved with the project
     * layers; without one an autosaved project is created under the name and saved only if a view
     * is bound.
     */
    fun renameProject(newName: String?) {
        if (!ProjectManager.isValidName(newName)) {
            showMessage(Message(R.string.header_sorry, R.string.msg_failed_name_file))
            return
        }
        try {
            val projectManager = projectManager
            when {
                projectManager != null -> {
                    projectManager.rename(
                            newName,
                            ProgressSaveListener(),
                            mapViewRepository,
                            layersStorage.getProjectLayers(),
                    )
                    view?.mapSceneMenu?.setProjectName(projectManager.source.name)
                }
                else -> {
                    val newProjectManager = ProjectManager.createAutosaved(newName)
                    this.projectManager = newProjectManager
                    view?.let {
                        it.mapSceneMenu?.setProjectName(newProjectManager.source.name)
                        newProjectManager.save(ProgressSaveListener(), mapViewRepository)
                    }
                }
            }

        } catch (ex: IOException) {
            showMessage(Message(R.string.header_sorry, R.string.msg_failed_rename_file))
        }
    }

    /**
     * Graphic-note creation answers through the state's callback: SAVE_FAILED without a project,
     * ALREADY_EXISTS for a saved file, otherwise a save prompt when checkLayers allows it, or
     * CHECK_FAILED. After adding sources, a fileless project gets a prompt only if checkLayers
     * allows it, and any other case a plain save. Before sleep only a saved project is saved;
     * other states are ignored.
     */
    fun saveProject(state: ProjectSavingState) {
        when (state) {
            is ProjectSavingState.BEFORE_OPEN_LIBRARY -> {
                saveProjectImpl(null, getOpenMethod())
            }
            is ProjectSavingState.Creatable.GRAPHIC_NOTE_CREATION -> {
                val projectManager = projectManager
                if (projectManager == null) {
                    state.callback?.invoke(ProjectCreateResult.SAVE_FAILED)
                } else if (!projectManager.isProjectFileExists) {
                    val showMessage = with(projectManager) {
                        state.checkLayers(this@MapScenePresenter.layersStorage)
                    }
                    if (showMessage) {
                        val message = Message(R.string.header_save_project, R.string.msg_save_project)
                        saveProjectImpl(message, null, state.callback)
                    } else {
                        state.callback?.invoke(ProjectCreateResult.CHECK_FAILED)
                    }
                } else {
                    state.callback?.invoke(ProjectCreateResult.WithFile.ALREADY_EXISTS(projectManager.source.file))
                }
            }
            is ProjectSavingState.Creatable.AFTER_ADD_SOURSE -> {
                val projectManager = projectManager
                if (projectManager == null || projectManager.isProjectFileExists) {
                    saveProjectImpl(null, null)
                } else {
                    val showMessage = projectManager.let {
                        state.checkLayers(layersStorage)
                    }
                    if (showMessage) {
                        val message = Message(R.string.header_save_project, R.string.msg_save_project)
                        saveProjectImpl(message, null)
                    }
                }
            }
            is ProjectSavingState.BEFORE_SLEEP_SCREEN -> {
                val projectManager = projectManager
                if (projectManager?.isProjectFileExists == true) {
                    projectManager?.save(projectSourceListener, mapViewRepository)
                }
            }
            else -> Unit
        }
    }

    /**
     * Keeps the base layer out of the reordering: it is taken out, storage is reset to the rest,
     * workspace priorities follow the project layers, and the base layer is added back afterwards.
     */
    fun invalidatePriority(layers: MutableList<LegendLayerImpl>) {
        val baseLayer = layersStorage.baseLayer
        if (baseLayer != null) {
            layers.remove(baseLayer)
        }
        layersStorage.setLegendLayers(layers)
        projectManager?.workspace?.invalidatePriority(layersStorage.projectLayers)
        if (baseLayer != null) {
            layersStorage.add(baseLayer)
        }
    }

    /**
     * Without a project there is no workspace to refuse the layer, so it counts as accepted.
     */
    fun addLegendLayer(legendLayer: LegendLayerImpl): Boolean {
        projectManager?.workspace?.let { projectWorkspace ->
            return projectWorkspace.addLayer(
                    legendLayer,
                    true,
                    false,
            )
        }
        return true
    }

    var legendLayers: List<LegendLayerImpl>
        get() = layersStorage.legendLayers
        set(value) {
            layersStorage.setLegendLayers(value)
        }

    /**
     * Clearing the view and repository stops callbacks from touching the UI, and every pending
     * task is cancelled.
     */
    fun unbindView() {
        view = null
        mapViewRepository = null
        for (task in tasks) {
            task.cancel()
        }
        tasks.clear()
    }
}
