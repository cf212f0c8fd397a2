/*
 * Copies layer visibility from the project repository's workspace onto map layers, off the calling
 * thread. execute first checks that the repository file exists, then, on the background thread,
 * looks up the workspace layer that matches the given layer. Group layers, apart from GPKG and
 * graphic-note layers, are synced recursively through syncVisibility, and its failures are printed
 * and dropped. Other layers are matched by name, or else by source, and are made visible when no
 * match exists.
 */
package com.zenvozo.cm_menu

import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer
import com.zenvozo.carrymap.sdk.map.layer.ILayer
import com.zenvozo.carrymap.sdk.map.layer.IVisibilityLayer
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.cmprj.Layer
import com.zenvozo.cmstandard_project_session.IProjectRepository
import com.zenvozo.graphic_notes.GraphicNoteLayer
import com.zenvozo.threading.IBackgroundThread

class LegendLayerVisibilityInteractor(
    private val backgroundThread: IBackgroundThread,
    private val repository: IProjectRepository
) {
    fun execute(layer: MapLayer) {
        if (!repository.getProjectRepoFileExists()) {
            return
        }
        backgroundThread.post {
            val projectRepoWorkspace = repository.projectRepoWorkspace ?: return@post
            if (layer is IGroupLayer) {

                if (layer is GPKGMapLayer || layer is GraphicNoteLayer) {
                    return@post
                }
                val workspaceLayer = projectRepoWorkspace.getLayer(layer) ?: return@post
                try {
                    syncVisibility(layer, workspaceLayer)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                val workspaceLayer = when {
                    layer.name!!.isNotEmpty() -> projectRepoWorkspace.getLayerByName(
                        layer.name,
                        projectRepoWorkspace.layers
                    )
                    layer.source != null -> projectRepoWorkspace.getLayer(layer)
                    else -> null
                }
                // A layer with no workspace counterpart ends up visible rather than keeping its
                // current state.
                layer.isVisible = workspaceLayer == null || workspaceLayer.isVisible
            }
        }
    }

    companion object {
        /**
         * Синхронизация видимости слоя с аналогичным слоем в репозитории
         */
        @Throws(Exception::class)
        fun syncVisibility(sdkLayer: ILayer, workspaceLayer: Layer) {
            // The parent's own visibility is set before its children's, so a group keeps its
            // synced state even if a child mismatch stops the walk.
            if (sdkLayer is IVisibilityLayer) {
                sdkLayer.isVisible = workspaceLayer.isVisible
            }
            if (sdkLayer !is IGroupLayer) {
                return
            }

            val childSdkLayers = sdkLayer.layers.toTypedArray()
            val childWorkspaceLayers = workspaceLayer.layers
            // Children are paired by index, not by name. The name check only verifies that
            // pairing, and a mismatch throws after earlier siblings have already been updated.
            for (i in childSdkLayers.indices) {
                val childSdkLayer = childSdkLayers[i]
                val childWorkspaceLayer = childWorkspaceLayers[i]
                if (childSdkLayer.name != childWorkspaceLayer.name) {
                    throw Exception("syncVisibility for ${sdkLayer.name}: sdk '${childSdkLayer.name}' not equals workspace '${childWorkspaceLayer.name}'")
                }
                syncVisibility(childSdkLayer, childWorkspaceLayer)
            }
        }
    }
}
