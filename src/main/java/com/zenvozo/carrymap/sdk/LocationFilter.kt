/*
 * Decides whether a new fix is far enough from the last accepted one. filterLocation always
 * accepts the first fix, then accepts a later fix only when isValid agrees, and stores each
 * accepted fix as lastLocation. DEFAULT needs a minimum distance that depends on speed. The
 * private constructor limits subclasses to DEFAULT and CUSTOM, and other rules extend CUSTOM.
 */
package com.zenvozo.carrymap.sdk

import android.location.Location

abstract class LocationFilter private constructor() {
    var lastLocation: Location? = null
        private set

    fun filterLocation(location: Location): Boolean {
        val last = lastLocation ?: run {
            lastLocation = location
            return true
        }

        return if (isValid(location, last)) {
            lastLocation = location
            true
        } else {
            false
        }
    }

    abstract fun isValid(location: Location, previous: Location): Boolean

    abstract class CUSTOM: LocationFilter()

    object DEFAULT: LocationFilter() {
        override fun isValid(location: Location, previous: Location): Boolean {
            val minimumDistance = getDistanceForUpdate(location)
            return location.distanceTo(previous) >= minimumDistance
        }
    }

    companion object {
        const val MIN_DISTANCE_FOR_UPDATE: Float = 10f // meters

        fun getDistanceForUpdate(location: Location): Float {
            // Speed is in metres per second. 3 m/s is 10.8 km/h, at or under walking speed, so the
            // threshold is 10 m. Above walking speed the threshold is speed × 1.8: 10 m/s, or 36
            // km/h, needs 18 m.
            val speed = location.speed.toDouble()

            if (speed == 0.0) {
                return MIN_DISTANCE_FOR_UPDATE
            } else {
                val kmh = speed * 3.6 // km/h

                if (kmh <= MAX_WALK_SPEED) {
                    return MIN_DISTANCE_FOR_UPDATE
                }

                val metersPerMilliSecond = 0.0005f
                val kmhToMsh = metersPerMilliSecond * 3600

                return speed.toFloat() * kmhToMsh
            }
        }

        const val MAX_WALK_SPEED = 20f // km/h
    }
}
