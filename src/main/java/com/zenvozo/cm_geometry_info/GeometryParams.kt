/*
 * Builds display strings for the geometry being measured: area and perimeter for a polygon, total
 * and last-segment length for a polyline, and height with its unit name for a point that has Z.
 * build reads the unit set from the settings manager, measures with that set's calculators and
 * formats each number in the French locale followed by the localized unit name. The two strings
 * land in param1 and param2 of the matching subclass. It yields null when the manager or its units
 * data is null, for other geometry types, and for a point without Z.
 */
package com.zenvozo.cm_geometry_info

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.map_measure.MapMeasureContract
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.carrymap.sdk.util.calculator.Calculator
import com.zenvozo.cm_settings.ISettingsManager
import java.text.NumberFormat
import java.util.Locale

sealed class GeometryParams(val param1: String, val param2: String) {

    companion object {
        /**
         * Shared formatter for getStringZ; the French locale writes a comma as the decimal
         * separator.
         */
        val formatter = NumberFormat.getNumberInstance(Locale.FRANCE)

        val FIELD_Z = Field("#HEIGHT#", Field.Type.DOUBLE)

        // Segment built from the last two points, last point first
        private fun getLastSegment(geom: Geometry): Geometry {
            // The result keeps the source type and spatial reference, and stays empty when the
            // source has fewer than two points.
            return Geometry(geom.type, true, false,
                geom.spatialReference).also { lastSegment ->
                val ptArrayList: Array<GeoPoint> = geom.points
                if (ptArrayList.size >= 2) {
                    lastSegment.addPoint(ptArrayList[ptArrayList.size - 1])
                    lastSegment.addPoint(ptArrayList[ptArrayList.size - 2])
                }
            }
        }

        /**
         * A new French formatter per call, with the default three fraction digits, so 12.3456
         * becomes "12,346".
         */
        private fun valueToStr(value: Double): String =
            NumberFormat.getInstance(Locale.FRANCE).format(value)

        /**
         * Converts z from meters into the minor length unit of the non-hectare unit set and
         * returns the value text and the unit name, or "--" for both when the manager or unit data
         * is null.
         */
        fun getStringZ(z: Double, settingsManager: ISettingsManager?): Pair<String, String> {
            settingsManager?.getUnitsData(false)?.length?.minor?.let { minor ->
                UnitConverter.convertUnits(z, UnitConverter.LinearUnits.METERS,
                    minor.units).let { unitValue ->
                    formatter.format(unitValue).let {
                        val lengthUnits = ADE.getString(minor.rid)
                        // A converted value of exactly zero gives an empty value string, so only
                        // the unit name is shown.
                        return if (unitValue == 0.0) Pair("", lengthUnits) else Pair(it, lengthUnits)
                    }
                }
            }
            return Pair("--", "--")
        }

        fun build(geometry: Geometry?, geometryType: Geometry.Type?, hasZ: Boolean, z: Double?,
            settingsManager: ISettingsManager?): GeometryParams? =
            settingsManager?.let { mgr ->
                mgr.getUnitsData(mgr.useHectaresAreaUnits())?.let { unitsData: MapMeasureContract.UnitsData ->
                    return when (geometryType) {
                        Geometry.Type.POLYGON -> {
                            // close and simplify work on the clone() result, and pointCount is
                            // checked after close(); below three points polygon is null and both
                            // measures stay zero.
                            val polygon = geometry
                                ?.run { clone() }
                                ?.apply { close() }
                                ?.run { if (pointCount >= 3) TopologicalOperator.simplify(this) else null }
                            // Zero results in the minor units are kept when polygon is null or
                            // bestResult returns null.
                            var area = Calculator.Result(0.0,
                                unitsData.square.minor.units,
                                unitsData.square.format,
                                unitsData.square.minor.rid)
                            var perimeter = Calculator.Result(0.0,
                                unitsData.length.minor.units,
                                unitsData.length.format,
                                unitsData.length.minor.rid)
                            // Area and perimeter are both measured on the simplified polygon.
                            polygon?.let { p ->
                                Calculator.bestResult(unitsData.square.calculator.calculate(p))
                                    ?.let { area = it }
                                Calculator.bestResult(unitsData.length.calculator.calculate(p))
                                    ?.let { perimeter = it }
                            }
                            // Each text is the value and the unit name joined by a space, so an
                            // area of 12.5 starts with "12,5".
                            PolygonGeometryParams(
                                String.format("%s %s",
                                    valueToStr(area.measure),
                                    ADE.getString(area.unitsResId)),
                                String.format("%s %s",
                                    valueToStr(perimeter.measure),
                                    ADE.getString(perimeter.unitsResId))
                            )
                        }
                        Geometry.Type.POLYLINE -> {
                            // Zero defaults, replaced only when bestResult returns a result.
                            var tLength = Calculator.Result(0.0,
                                unitsData.length.minor.units,
                                unitsData.length.format,
                                unitsData.length.minor.rid)
                            var lastLength = Calculator.Result(0.0,
                                unitsData.length.minor.units,
                                unitsData.length.format,
                                unitsData.length.minor.rid)
                            geometry?.let { g ->
                                Calculator.bestResult(unitsData.length.calculator.calculate(g))?.let {
                                    tLength = it
                                }
                                // The last segment runs from the final point back to the one
                                // before it; with one point it is empty and is still passed to the
                                // calculator.
                                Calculator.bestResult(unitsData.length.calculator.calculate(getLastSegment(g)))
                                    ?.let { lastLength = it }
                            }
                            PolylineGeometryParams(
                                String.format("%s %s",
                                    valueToStr(tLength.measure),
                                    ADE.getString(tLength.unitsResId)),
                                String.format("%s %s",
                                    valueToStr(lastLength.measure),
                                    ADE.getString(lastLength.unitsResId)))
                        }
                        Geometry.Type.POINT -> {
                            // A null z is formatted as 0.0, which gives an empty height string,
                            // while the original nullable z is stored.
                            if (hasZ) getStringZ(z ?: 0.0, mgr)
                                .let { PointGeometryParams(it.first, it.second, hasZ, z) }
                            else null
                        }
                        else -> null
                    }
                }
            }
    }

    /**
     * Height text goes into param1, and param2 is always empty.
     */
    class PointGeometryParams(
        height: String,
        val units: String,
        val hasZ: Boolean,
        val z: Double?
    ) : GeometryParams(height, "")

    class PolylineGeometryParams(totalLength: String, lastLength: String) :
        GeometryParams(totalLength, lastLength)

    class PolygonGeometryParams(area: String, perimeter: String) :
        GeometryParams(area, perimeter)
}
