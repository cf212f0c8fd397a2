/*
 * Receives the per-layer events of an AddLegendLayerTask and places each new legend layer into the
 * presenter's storage, the project workspace, the map view and the legend menu. When layers
 * already exist, a new layer is not added at once: a SpatialReferenceTask first compares it with
 * the topmost layer that has a loaded map layer, and SpatialReferenceCallback then either adds it
 * or asks the user about conversion. A new base layer first evicts the current one. On completion
 * the runnable is posted to the main thread and, for a project that has no file yet, the user may
 * be prompted to save.
 */
package com.zenvozo.cm_map

import com.zenvozo.ade.core.message.Message
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cmstandard_project_session.ProjectSavingState
import com.zenvozo.threading.MainThread

class AddLayersCallback(
    private val presenter: MapScenePresenter,
    private val projectManager: ProjectManager,
    private val layersAddedRunnable: Runnable?,
    private val addLegendLayerTask: AddLegendLayerTask,
) : AddLegendLayerTask.Callback {

    /**
     * Removes the current base layer from storage, the legend menu and the map, and from the
     * workspace only if it had a loaded map layer; the incoming layer itself is added afterwards
     * by addNewLayer.
     */
    override fun onLoadBaseLayer(layer: LegendLayerImpl) {
        val baseLayer = presenter.layersStorage.baseLayer
        if (baseLayer != null) {
            presenter.layersStorage.remove(baseLayer)
            presenter.removeLegendLayer(baseLayer, false)
            if (baseLayer.mapLayer != null) {
                projectManager.workspace.removeLayer(baseLayer)
            }
        }
    }

    override fun onAddedLayer(layer: LegendLayerImpl) {
        val legendLayers = presenter.layersStorage.legendLayers
        if (legendLayers.isEmpty()) {
            addNewLayer(layer)
            return
        }
        var initialLayer = legendLayers.lastOrNull()
        if (initialLayer == null) {
            addNewLayer(layer)
            return
        }
        // walk down from the top until a layer with a loaded map layer is found
        var i = legendLayers.size - 1
        // With three layers where only index 0 has a map layer, i goes 2, 1, 0 and stops there; if
        // none is loaded, i reaches -1 and the layer is added without any check.
        while (initialLayer?.mapLayer == null) {
            i--
            if (i < 0) {
                addNewLayer(layer)
                return
            }
            initialLayer = legendLayers[i]
        }
        val cmMapLayerTypes = setOf("cmf2", "mbtiles")
        val mbtilesOrCMMapLayer = legendLayers.find {
            it.mapLayer?.type in cmMapLayerTypes
        }
        val spatialReferenceTask = SpatialReferenceTask()
        presenter.tasks.add(spatialReferenceTask)
        spatialReferenceTask.execute(
                layer,
                initialLayer,
                presenter.mapSpatialReference,
                mbtilesOrCMMapLayer != null,
                SpatialReferenceCallback(
                    presenter,
                    spatialReferenceTask,
                    layer,
                    initialLayer,
                    this,
                )
            )
    }

    internal fun addNewLayer(layer: LegendLayerImpl) {
        if (layer.isBaseLayer) onLoadBaseLayer(layer)
        projectManager.workspace.addNewLayer(layer, presenter.isCascadeToggle)
        // The map receives the layer only when storage's add returns true, while the menu entry is
        // added in either case.
        if (presenter.layersStorage.add(layer)) {
            layer.mapLayer?.let {
                presenter.view?.mapSceneAddLayer(it)
            }
        }
        presenter.view?.mapSceneMenu?.addLegendLayer(layer)
    }

    override fun onLayersAdded() {
        layersAddedRunnable?.let(MainThread.getInstance()::post)
        if (!projectManager.isProjectFileExists) {
            val showMessage = ProjectSavingState.Creatable.AFTER_ADD_SOURSE().checkLayers(presenter.layersStorage)
            if (showMessage) {
                val message = Message(R.string.header_save_project, R.string.msg_save_project)
                presenter.saveProjectImpl(message, null)
                presenter.tasks.remove(addLegendLayerTask)
            }
        }
    }
}
