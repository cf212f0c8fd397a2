/*
 * Fits the map camera to a track's geometry and scale range, building the camera with
 * MapPresenter.createMapCamera from the current map state.
 */
package com.zenvozo.cm_map

import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.cm_basic.CameraInput
import com.zenvozo.cm_basic.ScaleRange

internal class AddTrackFromJournalCallback(
        private val mapState: MapState?,
        private val presenter: MapPresenter
) : (ScaleRange, Geometry) -> Unit {

    override fun invoke(scaleRange: ScaleRange, mGeometry: Geometry) {
        // With no map state, or with no view or map view, the call does nothing.
        mapState?.let {
            val camera = MapPresenter.createMapCamera(
                    CameraInput(
                            mGeometry,
                            scaleRange
                    ),
                    it
            )
            presenter.view?.mapView?.setMapCamera(camera, true)
        }
    }
}
