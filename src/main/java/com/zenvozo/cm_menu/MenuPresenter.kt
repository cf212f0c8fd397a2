/*
 * Handles the side menu's user actions and map-layer load events for BasicMenuFragment, and turns
 * them into view calls, parent callbacks and broadcast notifications. A successful layer load goes
 * to a serial background thread, where the optional visibility interactor runs, and then back to
 * the main thread to redraw that layer's entry. Layer clicks, reordering, removal and deletion all
 * work on LegendLayerImpl items. Renaming the project takes two calls in order:
 * onProjectEditTextClick opens the editor and installs a dispatch listener, and endEditName closes
 * the editor and removes that listener.
 */
package com.zenvozo.cm_menu

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource
import com.zenvozo.carrymap.sdk.geodatabase.Workspace
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.map.layer.DynamicMapLayer
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer
import com.zenvozo.carrymap.sdk.map.layer.ILayer
import com.zenvozo.carrymap.sdk.map.layer.IVisibilityLayer
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleLayerListener
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.IMapViewRepository
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_legend.LayerVisibilityManager
import com.zenvozo.cm_legend.VisibilityPseudoLayer
import com.zenvozo.cmstandard_project_session.ProjectSavingState
import com.zenvozo.graphic_notes.GraphicNoteLayer
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread

class MenuPresenter(
    private val view: BasicMenuFragment,
    private val layerVisibilityManager: LayerVisibilityManager
) : SimpleLayerListener() {
    /**
     * When this is null, loaded layers are only invalidated and no visibility step runs.
     */
    var legendLayerVisibilityInteractor: LegendLayerVisibilityInteractor? = null

    fun onMapViewBeginDraw(mapViewStorage: IMapViewRepository) {
        val state = mapViewStorage.mapState
        // A missing map state shows the no-spatial warning. So does a map whose only layer has an
        // unknown spatial reference. In every other case nothing is shown.
        if (state == null) {
            view.dialogsController.showInfo(Message(R.string.header_attention, R.string.msg_open_no_spatial))
        }
        else {
            if (state.spatialReference.isUnknown && mapViewStorage.layers.size == 1) {
                view.dialogsController.showInfo(Message(R.string.header_attention, R.string.msg_open_no_spatial))
            }
        }
    }

    override fun onLayerLoaded(layer: MapLayer, isSuccessfully: Boolean) {
        if (isSuccessfully) {
            handleLoadedLayer(layer)
        }
        else {
            // A failed load is invalidated at once, with no visibility step.
            view.invalidateLayer(layer)
        }
    }

    /**
     * The interactor runs off the main thread, in the order the loads were posted. The view is
     * invalidated on the main thread only after the interactor finishes, so the redraw sees the
     * visibility it applied.
     */
    private fun handleLoadedLayer(layer: MapLayer) {
        SerialBackgroundThread.getInstance().post {
            legendLayerVisibilityInteractor?.execute(layer)
            MainThread.getInstance().post {
                view.invalidateLayer(layer)
            }
        }
    }

    fun onProjectEditTextClick(isProjectExists: Boolean, projectName: String?) {
        // Nothing happens when no project exists, so the editor cannot open without a project.
        if (isProjectExists) {
            view.setProjectEditText(projectName)
            view.setVisibilityEditText(true)
            view.setFocusProjectEditText()
            view.showKeyboard()
            view.addDispatchListener()
        }
    }

    fun onAddLayerButtonClick() {
        // Auto-saving is stopped before the add-layer flow starts. Both calls are skipped when the
        // fragment has no parent.
        view.getParent()?.menuParentProjectRepo?.projectRepoStopAutoSaving()
        view.getParent()?.menuParentAddNewLayer()
    }

    fun onLayerClicked(layer: LegendLayerImpl) {
        // Clicks are ignored for base layers, for entries without a loaded, undisposed map layer,
        // and for deleted-source layers whose file no longer exists. For any other layer, the map
        // layer type picks the screen: GPKG layers open their objects, graphic notes open their
        // notes view, and every other type shows the legend.
        if (layer.isBaseLayer) {
            return
        }
        val mapLayer = layer.mapLayer
        if (mapLayer == null || mapLayer.isDispose || !mapLayer.isLoad) {
            return
        }
        if (layer.source is DeletedSource) {
            val source = layer.source as DeletedSource
            if (!source.exists()) {
                return
            }
        }
        CMBasic.logEvent("menu_click_layer")
        if ("gpkg_layer" == mapLayer.type) {
            view.openObjects(mapLayer as GPKGMapLayer)
        }
        else if ("GraphicNotes" == mapLayer.type) {
            view.openGraphicNotes(mapLayer as GraphicNoteLayer)
        }
        else {
            view.showLegend(mapLayer)
        }
    }

    fun onLayerMoved(layers: MutableList<LegendLayerImpl>) {
        // Walks the list from the end and sets priority to the list size minus the position, so
        // the first item gets the highest value. With 3 items, positions 0, 1 and 2 get 3, 2 and
        // 1. Items without a map layer, or with priority 0, keep their value.
        for (position in layers.indices.reversed()) {
            val item = layers[position]
            if (item.mapLayer != null && item.priority != 0) {
                item.priority = layers.size - position
            }
        }
        view.getParent()?.menuParentInvalidatePriority(layers)
    }

    fun onPause() {
        view.getParent()?.menuParentProjectRepo?.projectRepoSave(ProjectSavingState.BEFORE_SLEEP_SCREEN())
    }

    /**
     * Restores saved visibility for each sublayer of the dynamic map layer that the manager has a
     * record for. Sublayers without a saved record are skipped.
     */
    fun onResetLayerVisibility(item: LegendLayerImpl) {
        if (item.mapLayer == null) {
            return
        }
        val mapLayer = item.mapLayer
        for (layer in (mapLayer as DynamicMapLayer).layers) {
            val saved = layerVisibilityManager.get(layer.uid) ?: continue
            resetVisibility(layer as ILayer, saved)
        }
    }

    /**
     * Applies the saved flag to the layer, then matches its group children to the saved children
     * by uid and recurses into each match, so nested groups are restored to any depth. Any
     * exception, such as a failed cast, silently ends the walk for that branch.
     */
    private fun resetVisibility(currentLayer: ILayer, savedLayer: VisibilityPseudoLayer) {
        try {
            (currentLayer as IVisibilityLayer).isVisible = savedLayer.isVisible
            if (savedLayer.childs.isNotEmpty() && currentLayer is IGroupLayer) {
                val groupLayer = currentLayer as IGroupLayer
                for (subLayer in groupLayer.layers) {
                    for (item in savedLayer.childs) {
                        if (subLayer.uid == item.uid) {
                            (subLayer as IVisibilityLayer).isVisible = item.isVisible
                            resetVisibility(subLayer, item)
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
        }
    }

    fun onRemoveLayer(layer: LegendLayerImpl) {
        // The layer leaves the view and the legend before the removal is broadcast with that
        // layer.
        view.onRemoveLayer(layer)
        view.removeLegendLayer(layer)
        Notifications.`MENU_DID_REMOVE_LAYER`().send(layer)
    }

    fun onDeleteLayerFromDevice(layer: LegendLayerImpl) {
        view.onRemoveLayer(layer)
        view.removeLegendLayer(layer)
        // Only deleted-source layers have their files deleted, and the workspace is cleared first.
        // The delete notification is sent in every case.
        if (layer.source is DeletedSource) {
            Workspace.clearWorkspace(false)
            val source = layer.source as DeletedSource
            source.delete()
        }
        Notifications.`MENU_DID_DELETE_LAYER`().send(layer)
    }

    /** Deletes every feature of the layer, as confirmed in the delete-all dialog. */
    fun onDeleteFeatures(layer: LegendLayerImpl) {
        // Runs the dialog callback's confirm path directly, without showing a dialog.
        DeleteFeaturesDialogCallback(layer, view).onPositiveButtonClicked()
    }

    fun endEditName(isSave: Boolean, newName: String) {
        if (isSave) {
            // Trims every character at or below a space, which covers control characters as well
            // as spaces.
            val trimmedName = newName.trim { it <= ' ' }
            // A blank name clears the field, shows a warning and returns while the editor stays
            // open and the dispatch listener stays installed.
            if (trimmedName.isEmpty()) {
                view.setProjectEditText("")
                view.dialogsController.showInfo(Message(R.string.header_attention, R.string.msg_project_name_empty))
                return
            }
        }
        view.hideKeyboard()
        view.setVisibilityEditText(false)
        view.removeDispatchListener()
        if (isSave) {
            view.getParent()?.menuParentProjectRepo?.projectRepoRename(newName.trim { it <= ' ' })
        }
        else {
            // On cancel the field is reset and no rename is sent.
            view.resetProjectEditText()
        }
    }

    fun onToFullExtentClick(mapView: MapView?) {
        // Animates the camera to the map's full extent. A null map view, map state or extent does
        // nothing, and exceptions are printed instead of thrown.
        try {
            val mapState = mapView?.mapState ?: return
            val envelope = mapState.fullExtent ?: return
            val cameraNew = MapCamera(envelope)
            mapView.setMapCamera(cameraNew, true)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
