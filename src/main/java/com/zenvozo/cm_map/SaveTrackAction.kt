/*
 * Turns a finished track's storage output into a store row, reports its scale range and geometry
 * to an optional completion, then shows it either for normal adding or as a fast track.
 */
package com.zenvozo.cm_map

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.ScaleRange
import com.zenvozo.cm_basic.getScaleRange

/**
 * Builds the track row from the storage output and presents it for saving.
 */
internal class SaveTrackAction(
        private val output: StorageOutput,
        private val presenter: MapPresenter,
        private val isFromJournal: Boolean,
        private val completion: ((ScaleRange, Geometry) -> Unit)?,
        private val autoSaving: Boolean
) : (GPKGMapLayer?) -> Unit {

    override fun invoke(mapLayer: GPKGMapLayer?) {
        val g = output.geometry
        val createDate = output.creationDate
        val modificationDate = output.modificationDate

        // Without geometry nothing happens, not even the completion.
        if (g != null) {
            val storeRow = presenter.getTrackStoreRow(mapLayer, g, isFromJournal, createDate, modificationDate)
            completion?.invoke(storeRow.getScaleRange(), g)

            // Without auto-saving the row is shown even for a null layer; auto-saving needs a
            // layer, or else a failure message is shown.
            if (!autoSaving) {
                presenter.presentAddTrackFeature(storeRow)
            } else if (mapLayer != null) {
                presenter.presentAddFastTrack(storeRow)
            } else {
                presenter.view?.mapViewShowMessage(ADE.getString(R.string.msg_failed_create_object))
            }
        }
    }
}
