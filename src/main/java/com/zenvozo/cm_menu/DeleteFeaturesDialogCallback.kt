/*
 * On confirmation, deletes each row of the layer's GeoPackage feature class and tells the fragment
 * each removed oid. It then redraws the layer. Cancelling does nothing.
 */
package com.zenvozo.cm_menu

import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_dialog.IView

class DeleteFeaturesDialogCallback(
    private val item: LegendLayerImpl,
    private val fragment: BasicMenuFragment
) : IView.DialogCallback {

    override fun onPositiveButtonClicked() {
        (item.mapLayer as? GPKGMapLayer)?.getFeatureClass()?.getRows()?.forEach { row ->
            val layer = item.mapLayer as GPKGMapLayer

            layer?.getFeatureClass()?.delete(row.oid)

            fragment.onRemovedItem(layer, row.oid)
        }

        // Runs even when the layer is not a GPKGMapLayer and nothing was deleted.
        fragment.getMapView()?.invalidate(item.mapLayer)
    }

    override fun onNegativeButtonClicked() {}
}
