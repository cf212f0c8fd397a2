/*
 * Turns a nullable geometry into a length label in the user's length units. A null geometry gives
 * zero in the minor unit. Any other geometry is measured, and the calculator picks the best unit
 * for the result. If no length units are available, the label is two dashes.
 */
package com.zenvozo.cm_target

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.map_measure.MapMeasureContract
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.carrymap.sdk.util.calculator.Calculator
import com.zenvozo.cm_settings.ISettingsManager

import kotlin.math.roundToInt

fun Geometry?.getCoveredString(settingsManager: ISettingsManager) = run {
    val unitsData = settingsManager.getUnitsData(false)
    unitsData?.length?.let {
        if (this == null)
            "0 " + ADE.getString(it.minor.rid)
        else {
            val bestResult = Calculator.bestResult(it.calculator.calculate(this))
            // Kilometre values under 100 keep one decimal, so 12.34 km shows as 12.3 km. Anything
            // else is rounded to a whole number, so 150.6 km becomes 151 and 830.4 m becomes 830.
            if (bestResult.units == UnitConverter.LinearUnits.KILOMETERS && bestResult.measure < 100) {
                String.format("%.1f %s", bestResult.measure, ADE.getString(bestResult.unitsResId))
            } else {
                String.format("%s %s", bestResult.measure.roundToInt(), ADE.getString(bestResult.unitsResId))
            }
        }
    } ?: "--"
}
