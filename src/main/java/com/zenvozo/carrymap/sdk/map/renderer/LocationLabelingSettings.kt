/*
 * Keeps a thread-safe, process-wide override of the image request mode for each pan mode; passing
 * null to set removes the override.
 */
package com.zenvozo.carrymap.sdk.map.renderer

import com.zenvozo.carrymap.sdk.map.manager.location.LocationManager

import java.util.concurrent.ConcurrentHashMap

/**
 *
 * ImageRequestMode of GPS modes.
 *
 * @see LocationManager
 * @see ImageRequestMode
 */
object LocationLabelingSettings {
    private val dict = ConcurrentHashMap<LocationManager.PanMode, ImageRequestMode>()

    fun get(mode: LocationManager.PanMode): ImageRequestMode {
        return dict[mode] ?: when (mode) {
            // Defaults apply only without an override: NOTHING gets a 100 ms timeout and every
            // other pan mode idles.
            LocationManager.PanMode.NOTHING -> ImageRequestMode.TIMEOUT()
            else -> ImageRequestMode.IDLE()
        }
    }

    fun set(mode: LocationManager.PanMode, value: ImageRequestMode?) {
        value?.let {
            dict[mode] = value
        } ?: dict.remove(mode)
    }
}
