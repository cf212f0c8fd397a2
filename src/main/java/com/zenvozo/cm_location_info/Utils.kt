/*
 * Sets up a MapView's callout pin direction, location-manager debug mode and callout class
 * together; any exception is printed and swallowed.
 */
package com.zenvozo.cm_location_info

import com.zenvozo.carrymap.sdk.map.manager.callout.CalloutManager.PinIndicatorDirection
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_location_info.view.GeometryInfoCallout

internal fun MapView.setupCallout(isDebugMode: Boolean) {
    try {
        val direction: PinIndicatorDirection = if (isDebugMode) PinIndicatorDirection.DOWN
                                                else PinIndicatorDirection.UP
        calloutManager.setPinIndicatorDirection(direction)

        // When GeometryInfoCallout is already installed, this branch can only turn debug mode on,
        // never off.
        if (calloutManager.calloutClass == GeometryInfoCallout::class.java) {
            if (isDebugMode) locationManager.setDebugMode(true)
        } else {
            locationManager.setDebugMode(isDebugMode)

            // Only non-debug mode installs GeometryInfoCallout; debug mode keeps whatever callout
            // class is present.
            if (!isDebugMode) {
                calloutManager.setCalloutClass(GeometryInfoCallout::class.java)
            }
        }

    } catch (e: Exception) {
        e.printStackTrace()
    }
}
