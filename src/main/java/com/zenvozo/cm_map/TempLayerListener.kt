/*
 * Counts layer-loaded events after a project is opened and, once the expected count is reached,
 * moves the camera to the saved position, detaches itself and turns on auto-save of the map state.
 * The pan mode read before the camera move is written back afterwards unless it is NOTHING, and
 * any exception in this step is swallowed.
 */
package com.zenvozo.cm_map

import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.LayerListener
import com.zenvozo.cm_basic.MapPosition

class TempLayerListener(
    private val finalLayersCount: Int,
    private val position: MapPosition,
    private val presenter: MapScenePresenter,
) : LayerListener {

    private var loadedCount = 0

    override fun onLoaded(mapView: MapView, mapLayer: MapLayer, b: Boolean) {
        loadedCount++
        if (loadedCount != finalLayersCount) {
            return
        }
        try {
            val panMode = mapView.locationManager?.panMode
                    ?: LocationManager.PanMode.NOTHING
            mapView.setMapCamera(position.toMapCamera(), true)
            mapView.removeLayerListener(this)
            if (panMode != LocationManager.PanMode.NOTHING) {
                mapView.locationManager?.panMode = panMode
            }
            presenter.view?.mapSceneMap?.mapViewSetAutoSaveMapState()
        } catch (ignore: Exception) {
        }
    }

    override fun onReinit(mapView: MapView) {
    }

    override fun onAdded(mapView: MapView, mapLayer: MapLayer) {
    }

    override fun onConflict(mapView: MapView, conflict: MapView.Conflict) {
    }

    override fun onRemoved(mapView: MapView, mapLayer: MapLayer) {
    }

}
