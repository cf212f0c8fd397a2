/*
 * Does the track feature's work through a location manager and a track manager, which stay null
 * until trackInteractorSetManagers supplies them. Before that, each call that needs them does
 * nothing or returns null or false. Starting hands off to the injected ITrackStarter. Stopping
 * looks for the first TrackLocationTask in the shared LocationTasksService controller and removes
 * it by id.
 */
package com.zenvozo.carrymap.track.interactor

import android.content.Context

import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager
import com.zenvozo.carrymap.sdk.map.manager.track.TrackManager
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.track.ITrackStarter
import com.zenvozo.carrymap.track.TrackContract
import com.zenvozo.carrymap.track.repository.TrackKey

class TrackInteractor(
    private val serviceStarter: ITrackStarter,
    private val storageInput: StorageInput,
) : TrackContract.ITrackInteractor {

    private var locationManager: LocationManager? = null
    private var trackManager: TrackManager? = null
    override fun trackInteractorOnStartTrack() {
        locationManager?.locationProvider?.startTrack()
        locationManager?.compassProvider?.startTrack()
    }

    override fun trackInteractorPrepareAndStartService(
        key: TrackKey,
        context: Context,
        mapView: MapView
    ) {
        // The key, the stored input and the context are forwarded, and mapView is not used here.
        serviceStarter.start(key, storageInput, context)
    }

    override fun trackInteractorStopTrack(context: Context) {
        val currentValue = LocationTasksService.controller.currentValue
        val trackTask = currentValue.firstOrNull { it.task is TrackLocationTask }
        // Only the first TrackLocationTask is removed, and if there is none the method returns
        // without changing anything.
        val taskId = (trackTask?.task as? TrackLocationTask)?.taskId ?: return
        LocationTasksService.controller.removeTask(taskId)
    }

    override fun trackInteractorSetTrackingPanMode() {
        locationManager?.setPanMode(LocationManager.PanMode.TRACKING)
    }

    override fun trackInteractorGetLastGeoPoint(): GeoPoint? {
        // Wraps the renderer's current location in a GeoPoint with the WGS84 reference, and
        // returns null when the manager, renderer or location is missing.
        val location = locationManager?.locationRenderer?.renderedLocation

        location?.also {
            return GeoPoint(
                it.location, SpatialReference.wgs84()
            )
        }

        return null
    }

    override fun trackInteractorCheckPermissionsEnabled(): Boolean {
        // Comparing with true turns a missing manager or provider into false, and both GPS and an
        // available provider must be on for the result to be true.
        val isGpsEnabled = trackManager?.locationProvider?.isGPSEnabled == true
        val isAnyAvailableProvider = trackManager?.locationProvider?.isAvailableProviders == true
        return isGpsEnabled && isAnyAvailableProvider
    }

    override fun trackInteractorGetPermissionGranted(includeBackground: Boolean): Boolean {
        return trackManager?.locationProvider?.getPermissionsGranted(includeBackground) ?: false
    }

    override fun trackInteractorSetManagers(
        locationManager: LocationManager,
        trackManager: TrackManager
    ) {
        this.locationManager = locationManager
        this.trackManager = trackManager
    }
}
