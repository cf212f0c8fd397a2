/*
 * Chooses a round ring spacing for a circular ruler drawn around a map point. Input pairs a
 * map-state key with the unit system. Given the current display transformation, it measures how
 * far a fixed screen step reaches on the ground from the center. It switches to the larger unit
 * once the step reaches one of them, then rounds down to 1, 2 or 5 times a power of ten. The two
 * extension functions get that ground distance by sampling four screen points around the center.
 */
package com.zenvozo.cm_target.circular_ruler

import android.graphics.PointF

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.display.DisplayTransformation
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.carrymap.sdk.util.SDKUtils
import com.zenvozo.cm_strings.R

import kotlin.math.log10
import kotlin.math.pow

/**
 * The chosen step: a whole count, the unit it is counted in, and the localized label for that
 * unit.
 */
internal data class CircularDistance(
    val rounded: Long,
    val units: UnitConverter.LinearUnits,
    val unitText: String
) {
    /**
     * As a data class it compares by map state and unit system, so it can serve as a lookup key.
     * The display transformation and center are passed to toDistance separately.
     */
    data class Input(val mapStateKey: MapStateKey, val isMetric: Boolean) {
        companion object {
            /**
             * Screen step lengths are converted from millimetres to pixels once, when the
             * companion is first used.
             */
            val prefferedStepPx = SDKUtils.mmToPx(20.0)
            val minPreferredStepPx = SDKUtils.mmToPx(10.0)
        }

        fun toDistance(dt: DisplayTransformation, center: GeoPoint): CircularDistance? {
            val baseUnits: UnitConverter.LinearUnits
            val higherUnits: UnitConverter.LinearUnits
            if (isMetric) {
                baseUnits = UnitConverter.LinearUnits.METERS
                higherUnits = UnitConverter.LinearUnits.KILOMETERS
            } else {
                baseUnits = UnitConverter.LinearUnits.FEET
                higherUnits = UnitConverter.LinearUnits.MILES
            }
            // The step is the average ground distance covered by the 20 mm screen offset. It is
            // never less than the largest ground distance covered by the 10 mm offset, so a
            // strongly distorted direction can push it up.
            val preferredDistance = dt.averageDistance(center, prefferedStepPx.toFloat(), baseUnits)
                .coerceAtLeast(dt.maxDistance(center, minPreferredStepPx.toFloat(), baseUnits))
            val distanceInHigherUnits = UnitConverter.convertUnits(preferredDistance, baseUnits, higherUnits)

            // The higher unit wins once it reaches one: 1500 m becomes 1.5 km, which rounds to 1
            // km, while 600 m stays in metres and rounds to 500 m. Below one base unit there is no
            // usable step, so null is returned.
            val (distance, units) = when {
                distanceInHigherUnits >= 1.0 -> distanceInHigherUnits to higherUnits
                preferredDistance >= 1.0 -> preferredDistance to baseUnits
                else -> return null
            }

            val unitsText = when (units) {
                UnitConverter.LinearUnits.METERS -> ADE.getString(R.string.length_m)
                UnitConverter.LinearUnits.KILOMETERS -> ADE.getString(R.string.length_km)
                UnitConverter.LinearUnits.FEET -> ADE.getString(R.string.length_ft)
                UnitConverter.LinearUnits.MILES -> ADE.getString(R.string.length_ml)
                else -> ""
            }
            return CircularDistance(getRounded(distance), units, unitsText)
        }

        // Rounds down to 1, 2 or 5 times a power of ten.
        private fun getRounded(value: Double): Long {
            if (value <= 1.0)
                return 1
            // power is ten raised to the integer part of log10(value), which scales value down to
            // a single leading digit. For example, 3700 gives power 1000 and next 3.7, which
            // rounds down to 2000.
            val power = 10.0.pow(log10(value).toLong().toDouble())
            val next = value / power
            return when {
                next >= 5.0f -> 5
                next >= 2.0f -> 2
                else -> 1
            }.let {
                (it * power).toLong()
            }
        }
    }
}

/**
 * Screen points one radius above, below, right and left of the center are mapped back onto the
 * map, and their geodesic distances to the center are averaged.
 */
internal fun DisplayTransformation.averageDistance(center: GeoPoint, radius: Float, units: UnitConverter.LinearUnits): Double {
    val centerPoint = mapToDevice(center)
    val distances = listOf(
        PointF(centerPoint.x, centerPoint.y + radius),
        PointF(centerPoint.x, centerPoint.y - radius),
        PointF(centerPoint.x + radius, centerPoint.y),
        PointF(centerPoint.x - radius, centerPoint.y)
    ).map {
        TopologicalOperator.geodesicDistance(deviceToMap(it), center.toGeometry(), units)
    }
    return distances.sum() / distances.size
}

/**
 * Uses the same four samples as averageDistance but keeps the largest. Because the fold starts at
 * zero, the result is never negative.
 */
internal fun DisplayTransformation.maxDistance(center: GeoPoint, radius: Float, units: UnitConverter.LinearUnits): Double {
    val centerPoint = mapToDevice(center)
    return listOf(
        PointF(centerPoint.x, centerPoint.y + radius),
        PointF(centerPoint.x, centerPoint.y - radius),
        PointF(centerPoint.x + radius, centerPoint.y),
        PointF(centerPoint.x - radius, centerPoint.y)
    ).map {
        TopologicalOperator.geodesicDistance(deviceToMap(it), center.toGeometry(), units)
    }.fold(0.0) { max, distance ->
        if (distance > max) distance else max
    }
}
