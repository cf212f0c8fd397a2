/*
 * Wraps the platform LocationManager as a location service. requestUpdates registers one shared
 * listener on every enabled provider, that listener passes each fix it keeps to the parent as a
 * NEWEST result, and removeUpdates detaches the same listener from all providers at once. The
 * interval is held in minTimeForUpdate: tryUpdateIntervals changes it, but only later
 * requestUpdates calls pass the new value. loadLastLocation reads each enabled provider's cached
 * fix and reports a single result.
 */
package com.zenvozo.carrymap.gps.provider

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.zenvozo.carrymap.gps.FailedResult
import com.zenvozo.carrymap.gps.FixType
import com.zenvozo.carrymap.gps.ILocationResult
import com.zenvozo.carrymap.gps.LocationResult

internal class SystemService(context: Context, provider: SystemLocationProvider): LocationService(context, provider) {

    companion object {
        /**
         * Ten seconds in milliseconds, used as the starting minimum time between updates.
         */
        val DEFAULT_INTERVAL: Long = 10 * 1000
    }

    override val type: ServiceType
        get() = ServiceType.SYSTEM

    override val updateIntervals: UpdateIntervals
        get() = UpdateIntervals(minTimeForUpdate, -1L)

    private val locationManager: LocationManager?
    private var minTimeForUpdate: Long
    /**
     * The last fix passed to the parent. It is shared by all providers, so a fix from one provider
     * is compared against fixes from the others.
     */
    private var lastLocation: Location? = null
    private var listener = object: LocationListener {
        override fun onLocationChanged(location: Location)
        {
            // A fix that betterThan does not prefer over the last one passed on is dropped, and
            // lastLocation does not change.
            if (betterThan(location, lastLocation).not()) {
                return
            }

            lastLocation = location

            parent?.handleCallback(
                LocationResult(location, FixType.NEWEST)
            )
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }
        override fun onProviderEnabled(provider: String) { }
        override fun onProviderDisabled(provider: String) { }
    }

    init {
        // Null when the system service is not a LocationManager. The update methods then do
        // nothing, and loadLastLocation returns without calling its completion.
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        minTimeForUpdate = DEFAULT_INTERVAL
    }

    override fun requestUpdates() {
        val lm = locationManager ?: return
        val providers = lm.getProviders(true)

        for (provider in providers) {
            try {
                locationManager?.requestLocationUpdates(
                    provider, minTimeForUpdate, 0f, listener
                )
            } catch (e: Exception) {
                // If registration throws for one provider, the error is printed and the loop goes
                // on to the others.
                e.printStackTrace()
            }
        }
    }

    override fun tryUpdateIntervals(intervals: UpdateIntervals): Boolean {
        // Returns false when the interval is unchanged, so the caller can tell that nothing needs
        // re-registering.
        if (minTimeForUpdate == intervals.standard) {
            return false
        }

        minTimeForUpdate = intervals.standard
        return true
    }

    override fun removeUpdates() {
        locationManager?.removeUpdates(listener)
    }

    override fun checkAdditionalSettings(completion: (Exception?) -> Unit) {
        // This service makes no extra settings checks and completes at once with no error.
        completion(null)
    }

    override fun loadLastLocation(withFailure: Boolean, completion: (ILocationResult) -> Unit) {
        val locationManager = locationManager ?: return
        val providers = locationManager.getProviders(true)

        var lastLoc: Location? = null
        var exception: Exception? = null

        for (provider in providers) {
            try {
                val location = locationManager.getLastKnownLocation(provider)

                if (location == null) {
                    continue
                }

                // Null cached fixes are skipped. Of the rest, the one betterThan prefers is kept.
                if (betterThan(location, lastLoc)) {
                    lastLoc = location
                }
            } catch (e: Exception) {
                // Only the latest exception is kept. It is reported only when no provider yields a
                // fix.
                exception = e
                continue
            }
        }

        var result: ILocationResult = if (lastLoc != null) {
            LocationResult(lastLoc, FixType.LAST_KNOWN)
        } else {
            val r = FailedResult(FixType.LAST_KNOWN, FailedResult.Reason.Other)
            r.e = exception
            r
        }

        completion(result)
    }
}
