/*
 * Starts editing a row once its legend layer is found, first recording that layer's uid as the
 * presenter's selected legend layer.
 */
package com.zenvozo.cm_map

import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_basic.SelectLayerTask
import com.zenvozo.cm_draw.FeatureRedactor
import com.zenvozo.cm_row.StoreRow

class HandleSelectLayerCallback(
        private val storeRow: StoreRow,
        private val presenter: MapPresenter,
        private val featureRedactor: FeatureRedactor
) : SelectLayerTask.Callback {

    override fun onLegendLayerNotFound() {
        //do nothing
    }

    override fun onLegendLayerFound(legendLayerImpl: LegendLayerImpl) {
        // Only an explicit false stops here; a null detectable still goes on to editing.
        if (storeRow.detectable?.isLoad == false) return
        presenter.selectedLegendLayerUid = legendLayerImpl.source.uid
        featureRedactor.startEdit(storeRow)
    }
}
