/*
 * Caches ruler step choices for one center point, keyed by map state and unit system. Repeated
 * draws at the same projection, scale and view size therefore skip the geodesic sampling.
 */
package com.zenvozo.cm_target.circular_ruler

import android.util.LruCache

import com.zenvozo.carrymap.sdk.display.DisplayTransformation
import com.zenvozo.carrymap.sdk.geometry.GeoPoint

internal class CircularDistanceProvider(val center: GeoPoint) {
    private val cache: LruCache<CircularDistance.Input, CircularDistance> = LruCache(5 * 1024 * 1024)

    fun getDistance(dt: DisplayTransformation, isMetric: Boolean): CircularDistance? {
        val input = CircularDistance.Input(dt.key, isMetric)
        // A null result is never stored, so a scale with no usable step is recomputed on every
        // call.
        return cache[input] ?: input.toDistance(dt, center)?.also {
            cache.put(input, it)
        }
    }
}

/**
 * The scale is truncated to an integer, so views whose scales differ only by a fraction share one
 * cache entry.
 */
internal val DisplayTransformation.key
    get() = MapStateKey(
        projectionId = spatialReference.projection,
        mapScale = planarScale.toInt(),
        width = deviceRect.width(),
        height = deviceRect.height()
    )
