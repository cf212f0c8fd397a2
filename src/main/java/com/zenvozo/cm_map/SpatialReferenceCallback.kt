/*
 * Handles the three outcomes of the SpatialReferenceTask started by
 * AddLayersCallback.onAddedLayer. An unloadable layer shows an error, a differing spatial
 * reference opens a dialog whose positive button adds the layer through ConvertDialogCallback, and
 * a matching one adds it at once. Every outcome removes the task from the presenter's list.
 */
package com.zenvozo.cm_map

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.message.Message
import com.zenvozo.cm_basic.LegendLayerImpl

class SpatialReferenceCallback(
    private val presenter: MapScenePresenter,
    private val spatialReferenceTask: SpatialReferenceTask,
    private val layer: LegendLayerImpl,
    private val finalInitialLegendLayer: LegendLayerImpl?,
    private val addLayersCallback: AddLayersCallback,
) : SpatialReferenceTask.Callback {

    override fun onLayerNotLoaded(legendLayer: LegendLayerImpl) {
        val message = Message(R.string.header_sorry, R.string.msg_layer_not_loaded)
        presenter.showMessage(message)
        presenter.tasks.remove(spatialReferenceTask)
    }

    override fun onSpatialReferenceDifferent() {
        // The dialog names the new layer when it is a base layer, otherwise the existing layer it
        // was compared against.
        val description = if (layer.isBaseLayer) {
            ADE.getString(R.string.act_main_do_convert_map_spatial_reference_to_base, layer.name)
        } else {
            ADE.getString(R.string.act_main_do_convert_map_spatial_reference, finalInitialLegendLayer?.name)
        }
        presenter.view
            ?.mapSceneActivity
            ?.dialogsController
            ?.showDialog(
                Message(description, null),
                ConvertDialogCallback(addLayersCallback, layer),
            )
        presenter.tasks.remove(spatialReferenceTask)
    }

    override fun onSpatialReferenceSame() {
        addLayersCallback.addNewLayer(layer)
        presenter.tasks.remove(spatialReferenceTask)
    }
}
