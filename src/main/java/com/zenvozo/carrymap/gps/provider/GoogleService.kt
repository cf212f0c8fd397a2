/*
 * Gets location fixes through the fused location provider client and reports each one as an
 * ILocationResult. All four operations that use `request` share the one high-accuracy request: the
 * update-interval getter, tryUpdateIntervals, requestUpdates and the settings check.
 * requestUpdates registers `callback`, which picks the best fix in each batch and hands it to
 * `parent`, and removeUpdates unregisters the same callback. loadLastLocation and
 * checkAdditionalSettings are one-shot task lookups that answer through listeners.
 */
package com.zenvozo.carrymap.gps.provider

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import com.zenvozo.carrymap.gps.FailedResult
import com.zenvozo.carrymap.gps.FixType
import com.zenvozo.carrymap.gps.ILocationResult
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

/**
 * Implementation of location service with Google service location provider.
 */
class GoogleService(private val context: Context, provider: SystemLocationProvider) :
    LocationService(context, provider) {

    // SectionStart - Private Section
    private val callback = object : LocationCallback(){

        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // Sorting by accuracy radius puts the smallest error first, so a batch with radii 30
            // and 8 yields the 8 fix. An empty batch gives null and becomes a FailedResult.
            val location = locationResult?.locations?.sortedBy { it.accuracy }?.firstOrNull()
            val result = if(location != null) {
                com.zenvozo.carrymap.gps.LocationResult(location, FixType.NEWEST)
            } else {
                FailedResult(FixType.NEWEST, FailedResult.Reason.Other)
            }
            // When parent is null, the result is not delivered anywhere.
            parent?.handleCallback(result = result)
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            super.onLocationAvailability(locationAvailability)

        }
    }

    /**
     * Client for communicate with google location services
     */
    private val client = LocationServices.getFusedLocationProviderClient(context)

    /**
     * Default location request.
     */
    private val request: LocationRequest = LocationRequest.create().apply {
        // Only the priority is set here, so the interval and the fastest interval keep the
        // library's values until tryUpdateIntervals changes them.
        this.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    // SectionEnd - Private Section

    // SectionStart - Override Section

    override val updateIntervals: UpdateIntervals get() =
        UpdateIntervals(standard = this.request.interval, fastest = this.request.fastestInterval)

    override val type get() = ServiceType.GOOGLE

    @SuppressLint("MissingPermission")
    override fun requestUpdates() {
        // Updates are delivered on the looper of the thread that calls this method.
        this.client.requestLocationUpdates(this.request, this.callback, Looper.myLooper())
    }

    override fun tryUpdateIntervals(intervals: UpdateIntervals): Boolean {
        // The method returns true only when a value differs. For example, a current 10000/5000
        // with a requested 10000/2000 writes both values and returns true, while identical values
        // return false.
        return if(this.request.interval != intervals.standard || this.request.fastestInterval != intervals.fastest) {
            this.request.interval = intervals.standard
            this.request.fastestInterval = intervals.fastest
            true
        } else {
            false
        }
    }

    override fun removeUpdates() {
        // This passes the same callback instance that requestUpdates registered.
        this.client.removeLocationUpdates(this.callback)
    }

    @SuppressLint("MissingPermission")
    override fun loadLastLocation(
        withFailure: Boolean,
        completion: (result: ILocationResult) -> Unit
    ) {
        val task = this.client.lastLocation.addOnSuccessListener {
            // A task can succeed without a cached fix, and that case is also reported as a
            // FailedResult.
            if (it != null) {
                completion(com.zenvozo.carrymap.gps.LocationResult(it, FixType.LAST_KNOWN))
            } else {
                completion(FailedResult(FixType.LAST_KNOWN, FailedResult.Reason.Other))
            }
        }
        // When withFailure is false, a failed task never calls completion.
        if (withFailure) {
            task.addOnFailureListener {
                val result = FailedResult(FixType.LAST_KNOWN, FailedResult.Reason.Other)
                // The task's exception is attached so that the caller can inspect why the lookup
                // failed.
                result.e = it
                completion(result)
            }
        }
    }

    override fun checkAdditionalSettings(completion: (result: Exception?) -> Unit) {
        // The device settings are checked against the same request that updates use, so its
        // priority and intervals are what is tested.
        val builder = LocationSettingsRequest.Builder().addLocationRequest(this.request)
        val client = LocationServices.getSettingsClient(context)
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener { completion(null) }
        // Completion receives null on success or the task's exception on failure.
        task.addOnFailureListener { completion(it) }
    }

    // SectionEnd - Override Section
}
