/*
 * Builds a LocationInfo from the current fix, an optional navigation target and an optional track
 * task, using the given settings and resource labels. With a track task it lists area and
 * perimeter for polygons, or length for polylines, plus elevation. Without one it lists elevation
 * and DMS coordinate text. Speed is prepended when tracking or navigating, and deviation from the
 * target is placed first of all. The previous fix is kept between calls so a heading can be
 * derived when the fix has no usable bearing.
 */
package com.zenvozo.cm_location_info.data

import android.location.Location

import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.cm_coordinates.CoordinateTypeManager
import com.zenvozo.cm_coordinates.getCoordinates
import com.zenvozo.cm_geometry_info.GeometryParams
import com.zenvozo.cm_location_info.model.GeometryInfoResources
import com.zenvozo.cm_settings.ISettingsManager
import com.zenvozo.cm_settings_basic.ISettings

import java.util.Locale

import kotlin.math.atan2
import kotlin.math.roundToInt

open class MainDataProducer : DataProducer() {

    private var lastLocation: Location? = null

    override fun getData(
        location: Location?,
        target: GeoPoint?,
        trackTask: TrackLocationTask?,
        repo: Repository
    ): LocationInfo {
        val locationInfo = LocationInfo()
        // Missing resources or settings return an empty LocationInfo early, so lastLocation is not
        // updated on that call.
        val res = repo.resources ?: return locationInfo
        val settings = repo.settings ?: return locationInfo

        val elevationText = getElevation(getLocationPoint(location), settings)

        trackTask?.let {
            locationInfo.locationText = ""

            val geometryType = trackTask.geometryType

            // Params are null when the track has no storage, output or geometry, and the getters
            // below then show "--".
            val params = trackTask
                        .storage
                        ?.getStorageOutput(trackTask.trackId)
                        ?.geometry
                        ?.let {
                            buildGeometryParams(it, settings)
                        }

            when (geometryType) {

                Geometry.Type.POLYGON -> {

                    val area          = getArea(params)
                    val perimeter     = getPerimeter(params)

                    locationInfo.attributes.addAll(listOf(
                        LocationInfo.Attribute(res.area, area),
                        LocationInfo.Attribute(res.perimeter, perimeter),
                        LocationInfo.Attribute(res.elevation, elevationText)
                    ))
                }

                Geometry.Type.POLYLINE -> {

                    val length = getTotalLength(params)

                    locationInfo.attributes.addAll(listOf(
                        LocationInfo.Attribute(res.length, length),
                        LocationInfo.Attribute(res.elevation, elevationText)
                    ))
                }
                else -> {}
            }

        } ?: kotlin.run {
            locationInfo.attributes.add(LocationInfo.Attribute(res.elevation, elevationText))
            locationInfo.locationText = getCoordinates(location)
        }

        if (trackTask != null || target != null) {
            getSpeed(location, res, settings).let {
                // Inserted at index 0, so speed precedes the track or elevation attributes.
                locationInfo.attributes.add(0, LocationInfo.Attribute(res.speed, it))
            }
        }

        if (target != null) {

            getDeviation(target, location).let {
                // Also inserted at index 0 after speed, so deviation ends up first.
                locationInfo.attributes.add(0, LocationInfo.Attribute(res.deviation, it))
            }
        }

        // Stored only after getDeviation has used the previous fix.
        lastLocation = location
        return locationInfo
    }

    /**
     * Returns the signed turn from the current heading to the target bearing, or "--" when there
     * is no fix or no known heading.
     */
    private fun getDeviation(targetPoint: GeoPoint, currentLocation: Location?) : String {
        currentLocation ?: return "--"
        val bearingTo = currentLocation.bearingTo(targetPoint.toLocation())
        val currentBearing = getCurrentBearing(currentLocation, lastLocation)
        if (currentBearing == 0f) return "--"

        // Normalize the difference to the range (-180, 180]
        var result = ((bearingTo - currentBearing + 360)%360).roundToInt()
        // For example, a target bearing of 10 with a heading of 350 gives (10-350+360)%360 = 20,
        // shown as "+20°". A target bearing of 350 with a heading of 10 gives 340, which becomes
        // -20, shown as "-20°".
        if (result > 180) result -= 360
        val sign = if (result > 0) "+" else ""
        return "$sign$result°"
    }

    /**
     * Uses the fix's own bearing unless it is absent or exactly 0. It then falls back to a bearing
     * computed from the previous fix, else 0, which getDeviation treats as unknown.
     */
    private fun getCurrentBearing(currentLocation: Location, prevLocation: Location?): Float {
        if (currentLocation.hasBearing() && currentLocation.bearing != 0f)
            return currentLocation.bearing
        prevLocation?.let { return countBearing(it, currentLocation).toFloat() }
        return 0f
    }

    private fun countBearing(prevLocation: Location, currentLocation: Location): Double {
        val x1 = prevLocation.latitude
        val x2 = currentLocation.latitude
        val y1 = prevLocation.longitude
        val y2 = currentLocation.longitude
        // atan2 of the longitude delta over the latitude delta treats degrees as a flat grid and
        // yields -180 to 180 degrees clockwise from north. For example, due east gives 90.
        return Math.toDegrees(atan2(y2 - y1, x2 - x1))
    }

    private fun getSpeed(location: Location?, res: GeometryInfoResources, settings: ISettingsManager): String {

        return location?.let {
            if (!it.hasSpeed()) return "--"
            // Location speed is in m/s, and multiplying by 3.6 gives km/h. For example, 10 m/s
            // gives 36.0, or 22.4 after dividing by 1.60934 for miles.
            val speedKMh = location.speed * 3.6
            return if (settings.isMeasureUnitsMeters()) {
                // Locale.ENGLISH keeps a dot as the decimal separator regardless of device locale.
                val speedKMh_ = String.format(Locale.ENGLISH, "%.1f", speedKMh)
                speedKMh_ + " " + res.speedUnitsMeters
            } else {
                val speedKMh_ = String.format(Locale.ENGLISH, "%.1f", speedKMh / 1.60934)
                speedKMh_ + " " + res.speedUnitsMiles
            }
        } ?: kotlin.run { return "--" }
    }

    private fun getElevation(locationPoint: GeoPoint?, settings: ISettingsManager): String {

        locationPoint?.let {
            // getStringZ yields a text pair that is joined with a space, and an empty first part
            // is shown as "--".
            val elevation = GeometryParams.getStringZ(it.zOrZero(), settings)

            return if (elevation.first.isNotEmpty()) {
                elevation.first + " " + elevation.second
            } else "--"

        } ?: return "--"
    }

    private fun getLocationPoint(location: Location?): GeoPoint? {
        return location?.let {
            GeoPoint(
                it, SpatialReference.wgs84()
            )
        }
    }

    private fun getArea(geometryParams: GeometryParams?): String {
        // Only polygon params count: param1 is used as area here and param2 as perimeter below,
        // and any other params type gives "--".
        return (geometryParams as? GeometryParams.PolygonGeometryParams)?.let {
            it.param1
        } ?: "--"
    }

    private fun getPerimeter(geometryParams: GeometryParams?): String {
        return (geometryParams as? GeometryParams.PolygonGeometryParams)?.let {
            it.param2
        } ?: "--"
    }

    private fun getTotalLength(geometryParams: GeometryParams?): String {
        return (geometryParams as? GeometryParams.PolylineGeometryParams)?.let {
            it.param1
        } ?: "--"
    }

    private fun getCoordinates(location: Location?): String {
        return getLocationPoint(location)?.let {
            // Always formatted as DMS. A null result yields empty text, which
            // LocationInfo.toString then leaves out.
            it.getCoordinates(CoordinateTypeManager.CoordinateType.DMS, ISettings.CoordinatesSystem(0, ""))?.text

        } ?: ""
    }

    private fun buildGeometryParams(trackGeometry: Geometry, settings: ISettingsManager): GeometryParams? {
        return GeometryParams.build(trackGeometry, trackGeometry.type, false, null, settings)
    }
}
