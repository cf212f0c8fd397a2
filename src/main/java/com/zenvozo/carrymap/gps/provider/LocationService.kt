/*
 * Abstract base for a location backend that keeps only a weak link to the SystemLocationProvider
 * it serves and hands it out through parent. Subclasses implement requesting and removing updates,
 * loading the last location, checking extra settings and adjusting update intervals. ServiceType
 * tells whether each kind of backend can run on the device.
 */
package com.zenvozo.carrymap.gps.provider

import android.content.Context
import android.location.LocationManager
import com.zenvozo.carrymap.gps.ILocationResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.lang.ref.WeakReference

abstract class LocationService(context: Context, provider: SystemLocationProvider) {
    data class UpdateIntervals(val standard: Long, val fastest: Long)

    enum class ServiceType {
        GOOGLE,
        SYSTEM;

        fun isAvailable(context: Context): Boolean {
            return when (this) {
                // Any Play services status other than SUCCESS counts as unavailable.
                GOOGLE ->
                    GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
                SYSTEM -> {
                    // Available when at least one enabled system provider exists
                    val locationManager =
                        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                            ?: return false
                    // getProviders(true) lists only enabled providers; a missing location service
                    // has already returned false above.
                    val names = locationManager.getProviders(true)
                    return names.isNotEmpty()
                }
            }
        }
    }

    /**
     * A WeakReference does not stop the provider from being garbage collected.
     */
    private var _wProvider: WeakReference<SystemLocationProvider>?

    abstract fun checkAdditionalSettings(completion: (Exception?) -> Unit)

    abstract fun loadLastLocation(withFailure: Boolean, completion: (ILocationResult) -> Unit)

    abstract fun removeUpdates()

    abstract fun requestUpdates()

    init {
        _wProvider = WeakReference(provider)
    }

    abstract val type: LocationService.ServiceType

    abstract val updateIntervals: UpdateIntervals

    abstract fun tryUpdateIntervals(intervals: UpdateIntervals): Boolean

    val parent: SystemLocationProvider?
        get() {
            // Becomes null once the provider has been collected, so callers must handle null.
            return _wProvider?.get()
        }
}
