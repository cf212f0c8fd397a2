/*
 * Reads the map position as a Location whose bearing is the map azimuth, null on any failure, and
 * decides whether two fixes differ by more than 1.
 */
@file:JvmName("BearingManagerKt")

package com.zenvozo.cm_target

import android.location.Location

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.view.map.MapView

fun MapView.getCurrentLocationForTarget(): Location? {
    return try {
        mapState?.let { state ->
            state.position?.toLocation()?.apply {
                bearing = state.azimuth.toFloat()
            }
        }
    } catch (e: Exception) {
        null
    }
}

fun Location.isDifferent(new: Location, target: GeoPoint?): Boolean {
    // Distance counts only with a target; the bearing gap is not wrapped, so 359 against 1 counts
    // as different.
    return kotlin.math.abs(this.bearing - new.bearing) > 1
            || (target != null && this.distanceTo(new) > 1)
}
