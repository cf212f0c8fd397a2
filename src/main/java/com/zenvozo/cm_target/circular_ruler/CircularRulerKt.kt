package com.zenvozo.cm_target.circular_ruler

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.zenvozo.carrymap.sdk.display.DisplayTransformation
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.util.SDKUtils
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Snapshot of the view parameters; position is the geographic center.
 */
internal fun MapState.getFilteringData(): CircularRuler.FilterData {
    val deviceRect = this.deviceRect
    return CircularRuler.FilterData(
        position, //geoCenter
        planarScale, //planarScale
        rotation, //rotation
        deviceRect.width(), //deviceWidth
        deviceRect.height(), //deviceHeight
    )
}

private const val MAX_RINGS = 100

/**
 * Draws the ruler: rings around the pin (or the map centre) every [CircularDistance.rounded] units
 * until a ring lies wholly off the screen, each labelled with its distance where the screen leaves
 * most room, and a cross on the centre when it is on the screen.
 */
internal fun draw(
    renderer: ICircularRulerRenderer,
    mapState: MapState,
    pin: GeoPoint?,
    isMetric: Boolean,
    distanceProvider: CircularDistanceProvider,
    ellipseProvider: CircularEllipseProvider,
) {
    val dt = DisplayTransformation.of(mapState.viewport)
    val spatialReference = dt.spatialReference ?: return
    val distance = distanceProvider.getDistance(dt, isMetric) ?: return
    val rect = RectF(dt.deviceRect)
    val center = dt.mapToDevice((pin ?: distanceProvider.center).castToProjection(spatialReference))
    val maxDist = listOf(
        PointF(rect.left, rect.top), PointF(rect.right, rect.top),
        PointF(rect.left, rect.bottom), PointF(rect.right, rect.bottom)
    ).maxOf { hypot(it.x - center.x, it.y - center.y) }.toDouble()
    val side = labelingSide(center, rect)
    val mtx = Matrix().apply { setRotate(-sideAngle(side, center, rect), center.x, center.y) }
    val input = CircularEllipseProvider.InputData(distance, dt, rect, maxDist, mtx, side)

    for (step in 1..MAX_RINGS) {
        val radius = distance.rounded * step
        val ring = ellipseProvider.toDraw(dt, radius, distance.units) ?: break
        val points = ring.path.parts.flatMap { it.points }
        if (points.isEmpty() || points.minOf { hypot(it.x - center.x, it.y - center.y) } > input.maxDist) break
        for (part in ring.path.parts) {
            part.points.zipWithNext { start, stop -> renderer.drawLine(start, stop) }
        }
        labelPoint(points, input)?.let { renderer.drawText("$radius ${input.distance.unitText}", it) }
    }
    if (rect.contains(center.x, center.y)) renderer.drawCenter(center)
}

/** The side of the screen with most room from the centre; null when the centre is off the screen. */
private fun labelingSide(center: PointF, rect: RectF): CircularEllipseProvider.LabelingSide? {
    if (!rect.contains(center.x, center.y)) return null
    return mapOf(
        CircularEllipseProvider.LabelingSide.LEFT to center.x - rect.left,
        CircularEllipseProvider.LabelingSide.RIGHT to rect.right - center.x,
        CircularEllipseProvider.LabelingSide.TOP to center.y - rect.top,
        CircularEllipseProvider.LabelingSide.BOTTOM to rect.bottom - center.y,
    ).maxByOrNull { it.value }?.key
}

/** Clockwise angle from "up" to the labelling direction; without a side, towards the screen centre. */
private fun sideAngle(side: CircularEllipseProvider.LabelingSide?, center: PointF, rect: RectF): Float = when (side) {
    CircularEllipseProvider.LabelingSide.TOP -> 0f
    CircularEllipseProvider.LabelingSide.RIGHT -> 90f
    CircularEllipseProvider.LabelingSide.BOTTOM -> 180f
    CircularEllipseProvider.LabelingSide.LEFT -> -90f
    null -> Math.toDegrees(atan2((rect.centerX() - center.x).toDouble(), (center.y - rect.centerY()).toDouble())).toFloat()
}

/** The ring's point farthest towards the labelling side among those well inside the screen. */
private fun labelPoint(points: List<PointF>, input: CircularEllipseProvider.InputData): PointF? {
    val margin = SDKUtils.mmToPx(4.0).toFloat()
    val inner = RectF(input.rect).apply { inset(margin, margin) }
    val mapped = FloatArray(2)
    return points.filter { inner.contains(it.x, it.y) }.minByOrNull {
        mapped[0] = it.x
        mapped[1] = it.y
        input.mtx.mapPoints(mapped)
        mapped[1]
    }
}
