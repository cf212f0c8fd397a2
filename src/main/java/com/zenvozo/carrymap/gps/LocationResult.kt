/*
 * Wraps a successful Location and its fix type, and derives a pedestrian flag from speed and a
 * formatted timestamp that toString appends after the coordinates.
 */
package com.zenvozo.carrymap.gps

import android.annotation.SuppressLint
import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date

class LocationResult
constructor(
    val location: Location,
    override val fixType: FixType
) : ILocationResult {
    // If the method isn't available, default to pedestrian speed
    val isPedestrian: Boolean
        get() {
            try {
                if (location.hasSpeed()) {
                    val speed = location.speed.toDouble()
                    // Speed is in metres per second, so multiplying by 3.6 gives km/h: 1.2 m/s is
                    // 4.32 km/h and counts as pedestrian, while 1.4 m/s is 5.04 km/h and does not.
                    val kmh = speed * 3.6
                    return kmh < 5.0
                }
            } catch (ignored: Exception) {
            }

            // Reached when there is no speed or reading it throws, so an unknown speed counts as
            // pedestrian.
            return true
        }

    val time: String
        @SuppressLint("SimpleDateFormat")
        get() {
            val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
            return sdf.format(Date(location.time))
        }

    override fun toString(): String {
        return location.latitude.toString() + ", " + location.longitude + ", " + time
    }
}
