/*
 * Builds ring ellipses around a fixed centre and caches them by transformation key, radius and
 * units. toDraw drops the whole cache when the transformation key changes. It reuses a cached
 * ellipse when it still yields a drawable shape, and otherwise rebuilds the ellipse from the key
 * and stores it.
 */
package com.zenvozo.cm_target.circular_ruler

import android.graphics.Matrix
import android.graphics.RectF
import android.util.LruCache

import com.zenvozo.carrymap.sdk.display.DisplayTransformation
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.UnitConverter

internal class CircularEllipseProvider(val center: GeoPoint) {
    enum class LabelingSide {
        LEFT, RIGHT, TOP, BOTTOM
    }

    class InputData(
        val distance: CircularDistance,
        val dt: DisplayTransformation,
        val rect: RectF,
        val maxDist: Double,
        val mtx: Matrix,
        val labelingSide: LabelingSide?,
    )


    private val cache = LruCache<CircularEllipse.Input, CircularEllipse>(10 * 1024 * 1024);
    private var lastDtKey: Any? = null

    fun toDraw(
        dt: DisplayTransformation,
        geoRadius: Long,
        units: UnitConverter.LinearUnits
    ): CircularEllipse.ToDraw? {
        // Entries made under an earlier transformation key can never match a new key, so they are
        // evicted rather than left holding cache room.
        if (dt.key != lastDtKey) {
            cache.evictAll()
            lastDtKey = dt.key
        }
        val key = CircularEllipse.Input(dt.key, geoRadius, units)
        val res = cache.get(key)
        if (res != null) {
            val toDraw = res.toDraw(dt)
            if (toDraw != null) {
                return toDraw
            }
        }
        // Cached ellipse missing or not drawable for this transformation: rebuild it
        val ellipse = key.toEllipse(center)
        cache.put(key, ellipse)
        return ellipse.toDraw(dt)
    }
}
