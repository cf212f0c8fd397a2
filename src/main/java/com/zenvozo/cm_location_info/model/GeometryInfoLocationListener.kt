/*
 * Adapter for LocationListener that gives these five callbacks empty bodies. A subclass then
 * writes only whatever listener members remain and overrides these selectively.
 */
package com.zenvozo.cm_location_info.model

import com.zenvozo.carrymap.gps.LocationListener
import com.zenvozo.carrymap.gps.LocationResult

abstract class GeometryInfoLocationListener : LocationListener {
    override fun onProviderChange(provider: String?) {}
    override fun onStartTrack(isEnableProviders: Boolean, result: LocationResult?) {}
    override fun onStopTrack() {}
    /**
     * A lost location is ignored by default; override this to react to isTracked or
     * isEnableProviders.
     */
    override fun onLocationLost(isTracked: Boolean, isEnableProviders: Boolean) {}
    override fun onChangeSettings() {}
}
