package com.zenvozo.cm_map

import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_attachments.AttachmentsStorageProvider
import com.zenvozo.cm_draw.FeatureRedactor
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cmstandard_creation_info.FeatureCreation

/**
 * Creates a feature from the target geometry in the given layer and starts editing it.
 */
internal class TargetFeatureCreationAction(
        private val geometry: Geometry,
        private val presenter: MapPresenter,
        private val featureRedactor: FeatureRedactor
) : (GPKGMapLayer?) -> Unit {

    override fun invoke(mapLayer: GPKGMapLayer?) {
        // Without a layer there is nothing to create the feature in.
        mapLayer ?: return
        presenter.apply {

            val storeRow = StoreRow(
                    StoreRow.InitData.WithGeometry.FromTargetMode(geometry,
                            mapLayer)
            ).apply {
                // Keeps the target geometry as the row's initial geometry.
                initialGeometry = geometry
            }

            // Attachment storage is cleared before the creation screen opens, so files from an
            // earlier feature do not carry over.
            AttachmentsStorageProvider().clearStorage()
            val initData = FeatureCreation.InitData(storeRow, FeatureCreation.UIState.INFO)
            // The screen opens in the info state. Editing starts even when no view is attached.
            view?.mapViewPresentFeatureCreation(initData, false)
            featureRedactor.startEdit(storeRow)
        }
    }
}
