/*
 * Sealed map target, either a point with an optional scale or an envelope, that converts into a
 * MapCamera.
 */
package com.zenvozo.cm_basic

import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.map.MapCamera

sealed class MapPosition {

    class POINT(
        val point: GeoPoint,
        val scale: Double?
    ) : MapPosition()

    class ENVELOPE(
        val envelope: Envelope,
        val scaleRange: ScaleRange?,
        val needsMargins: Boolean
    ) : MapPosition()

    fun toMapCamera(): MapCamera {
        return when (this) {
            is ENVELOPE -> {
                MapCamera(envelope)
            }
            is POINT -> {
                // With a scale, the camera uses it as a planar scale; without one, only the point
                // is set.
                scale?.let { MapCamera(point, it, MapCamera.ScaleType.PLANAR) } ?: MapCamera(point)
            }
        }
    }
}
