package com.zenvozo.cm_map

import android.view.MotionEvent
import com.zenvozo.carrymap.gps.provider.SystemLocationProvider
import com.zenvozo.carrymap.sdk.view.control.LocationButton

/**
 * Readies the map's location button for the map screen: it follows the map's location manager,
 * and while the location permission is missing a tap asks for it instead (request 233, whose
 * grant replays the click).
 */
internal object JavaUtils {
    @JvmStatic
    fun prepare(button: LocationButton, fragment: BasicMapFragment) {
        button.locationManager = fragment.mapView?.locationManager
        button.setOnTouchListener { view, event ->
            if (SystemLocationProvider.arePermissionsGranted(view.context, false)) return@setOnTouchListener false
            if (event.action == MotionEvent.ACTION_UP) fragment.requestLocationPermissions(233)
            true
        }
    }
}
