/*
 * Holds a geodesic circle around a center point and turns it into screen coordinates for drawing.
 * Input converts a radius in the given unit to metres and buffers the center geodesically. toDraw
 * then uses the current display transformation to project each part of that geometry, and the
 * center, into device points.
 */
package com.zenvozo.cm_target.circular_ruler

import android.graphics.PointF

import com.zenvozo.carrymap.sdk.display.DisplayTransformation
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator
import com.zenvozo.carrymap.sdk.geometry.UnitConverter

internal data class CircularEllipse(
    val geometry: Geometry,
    val center: GeoPoint
) {
    fun toDraw(displayTransformation: DisplayTransformation): ToDraw {
        val spatialReference = displayTransformation.spatialReference
        // Each point is cast to the display's projection before mapping. Each geometry part
        // becomes its own draw part, so a multi-part buffer stays separate.
        val path = DrawPath((0 until geometry.partCount).map { part ->
            DrawPath.Part(geometry.getPoints(part)
                .map { geoPoint -> displayTransformation.mapToDevice(geoPoint.castToProjection(spatialReference)) }
            )
        })
        return ToDraw(
            path,
            center.castToProjection(spatialReference)
                .let(displayTransformation::mapToDevice)
        )
    }

    data class ToDraw(
        val path: DrawPath,
        val center: PointF,
    )

    data class Input(
        val mapStateKey: MapStateKey,
        val geoRadius: Long,
        val units: UnitConverter.LinearUnits
    ) {
        fun toEllipse(center: GeoPoint): CircularEllipse {
            // The buffer is built in metres, so a 2 mile radius is first converted to about 3219
            // metres.
            val meters = UnitConverter.convertUnits(geoRadius.toDouble(), units, UnitConverter.LinearUnits.METERS)
            return CircularEllipse(TopologicalOperator.geodesicBuffer(center.toGeometry(), meters), center)
        }
    }
}
