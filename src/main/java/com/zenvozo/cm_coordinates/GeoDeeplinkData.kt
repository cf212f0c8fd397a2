/*
 * Carries a point for the "geo" deeplink. create reads the x and y query parameters as WGS84
 * values, and getQueryParams writes the point back as decimal-degree strings with eight places.
 */
package com.zenvozo.cm_coordinates

import android.net.Uri
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.DeeplinkData
import com.zenvozo.cm_coordinates.CoordinateTypeManager.CoordinateType
import kotlin.jvm.JvmStatic

class GeoDeeplinkData(point: GeoPoint, scale: Double?): DeeplinkData<GeoSubpath>() {

    companion object {

        @JvmStatic
        fun create(deeplink: Uri): GeoDeeplinkData? {
            val xString = deeplink.getQueryParameter("x")
            val yString = deeplink.getQueryParameter("y")

            if (xString == null || yString == null) return null

            return try {
                val x = xString.toDouble()
                val y = yString.toDouble()
                val point = GeoPoint(x, y, SpatialReference.wgs84())
                GeoDeeplinkData(point, null)
            } catch (e: NumberFormatException) {
                null
            }
        }
    }

    val point: GeoPoint = point
    /**
     * create always passes null here, and getQueryParams never writes scale into the parameters.
     */
    var scale: Double? = scale

    override fun getQueryParams(): Map<String, String>? {
        // The DD branch of getCoordinates does not use the coordinates system setting.
        val coordinates = point.getCoordinates(
            coordinateType = CoordinateType.DD,
            setting = CMBasic.settings.coordinatesSystem
        ) ?: return null
        return mapOf("x" to coordinates.x, "y" to coordinates.y)
    }
}
