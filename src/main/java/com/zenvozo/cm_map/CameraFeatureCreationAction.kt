package com.zenvozo.cm_map

import com.zenvozo.camera.domain.DEMediaResult
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_attachments.AttachItem
import com.zenvozo.cm_attachments.SaveAttachmentsInteractor
import com.zenvozo.cm_row.StoreRow

/**
 * Creates a feature in the given layer with the camera shot attached.
 */
internal class CameraFeatureCreationAction(
        private val geometryType: Geometry.Type,
        private val sResult: DEMediaResult.Success.Item,
        private val presenter: MapPresenter,
        private val initialPoint: GeoPoint?
) : (GPKGMapLayer?) -> Unit {

    override fun invoke(mapLayer: GPKGMapLayer?) {
        // Without a layer there is nothing to create the feature in.
        mapLayer ?: return
        // The new row uses the requested geometry type in the chosen layer. Hints are switched off
        // before the shot is attached.
        StoreRow(StoreRow.InitData.WithGeometryType.Default(geometryType, mapLayer))
                .apply {
                    shouldHintUser = false
                    SaveAttachmentsInteractor.addAttach(this, listOf(sResult.fileInput),
                            object : SaveAttachmentsInteractor.Callback {
                                override fun onLoaded(attachItem: AttachItem) {
                                    // The feature starts at the point given when this action was
                                    // created.
                                    presenter.presentAddFeature(AddFeatureItem.Camera(), this@apply, initialPoint)
                                }

                                // A failed attachment presents nothing for this shot.
                                override fun onFailed() {
                                    //do nothing
                                }
                            })
                }
    }
}
