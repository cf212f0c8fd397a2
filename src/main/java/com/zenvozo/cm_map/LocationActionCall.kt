/*
 * Binds a location action to a location so it can run later without arguments.
 */
package com.zenvozo.cm_map

import android.location.Location

internal class LocationActionCall(
        private val locationAction: MapPresenter.ILocationAction,
        private val location: Location
) : () -> Unit {

    override fun invoke() {
        locationAction.call(location)
    }

}
