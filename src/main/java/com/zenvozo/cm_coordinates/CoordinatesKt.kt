/*
 * Converts a GeoPoint to Coordinates for the chosen display mode. DMS and DD project a clone to
 * WGS84 and format its x and y, while METERS passes the clone to createWithSystem, which projects
 * it by the setting's WKID.
 */
@file:JvmName("CoordinatesKt")

package com.zenvozo.cm_coordinates

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.cm_coordinates.CoordinateTypeManager.CoordinateType
import com.zenvozo.cm_settings_basic.ISettings

fun GeoPoint.getCoordinates(
    coordinateType: CoordinateType,
    setting: ISettings.CoordinatesSystem
): Coordinates? {
    // project is called on this clone, not on the receiver.
    val geoPoint = this.clone()
    return when (coordinateType) {
        CoordinateType.DMS -> {
            geoPoint.project(SpatialReference.wgs84())
            Coordinates.createForDMS(geoPoint.x, geoPoint.y)
        }
        CoordinateType.DD -> {
            geoPoint.project(SpatialReference.wgs84())
            Coordinates.createForDD(geoPoint.x, geoPoint.y)
        }
        CoordinateType.METERS -> {
            Coordinates.createWithSystem(geoPoint, setting)
        }
    }
}
