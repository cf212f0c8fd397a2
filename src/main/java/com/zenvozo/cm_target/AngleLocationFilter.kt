/*
 * Passes a fix that the default filter passes, or whose bearing turned at least 5 degrees by the
 * shorter arc.
 */
package com.zenvozo.cm_target

import android.location.Location

import com.zenvozo.carrymap.sdk.LocationFilter

class AngleLocationFilter : LocationFilter.CUSTOM(){
    override fun isValid(location: Location, previous: Location): Boolean {
        return LocationFilter.DEFAULT.isValid(location, previous) || Math.abs(location.bearing - previous.bearing).let { Math.min(it, 360f - it) } >= 5
    }
}
