/*
 * Callback for the spatial-reference conversion prompt: confirming adds the layer and runs the
 * completion step, and declining leaves it out.
 */
package com.zenvozo.cm_map

import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_dialog.IView

class ConvertDialogCallback(
    private val addLayersCallback: AddLayersCallback,
    private val layer: LegendLayerImpl,
) : IView.DialogCallback {

    override fun onPositiveButtonClicked() {
        addLayersCallback.addNewLayer(layer)
        addLayersCallback.onLayersAdded()
    }

    override fun onNegativeButtonClicked() {

    }
}
