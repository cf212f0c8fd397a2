/*
 * Builds the two strings shown in the target bar. Callers set the length, approaching and azimuth
 * strings and the track, choose a bar mode, and then call getTexts to get the texts for that mode.
 * When azimuth is needed, everything goes into one title line. Otherwise a localized label becomes
 * the title and the chosen string becomes the value. Track length is formatted in both meters and
 * feet up front, and the measure units setting picks one of them at display time.
 */
package com.zenvozo.cm_target

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.util.calculator.Calculator
import com.zenvozo.carrymap.sdk.util.calculator.feet.LengthFeetCalc
import com.zenvozo.carrymap.sdk.util.calculator.meters.LengthMetersCalc
import com.zenvozo.cm_strings.R
import com.zenvozo.cmstandard_settings.MeasureUnits
import com.zenvozo.cmstandard_settings.SettingsManager

import kotlin.math.roundToInt

class TargetState(
    private val needsAzimuth: Boolean
) {

    enum class BarMode {
        TARGET,
        TRACK,
        APPROACHING,
    }

    data class Texts(
        val title: String,
        val value: String,
    )

    data class TrackTexts(
        val metric: String,
        val british: String,
    ) {
        /**
         * Reads the measure units setting on every call, so a change of units shows without
         * recomputing the track; if no units are set, it returns an empty string.
         */
        fun getText(): String {
            val settingsManager = SettingsManager(ADE.getContext())
            val units = settingsManager.getMeasureUnits() ?: return ""
            return when (units) {
                MeasureUnits.METERS -> metric
                MeasureUnits.FEET -> british
            }
        }
    }

    var track: TrackTexts? = null

    var trackModeIsAvailable: Boolean = false

    var barMode: BarMode = BarMode.TARGET

    var length: String = ""

    var approaching: String = ""

    var azimuth: String = ""

    fun getTexts(): Texts {
        // In azimuth mode the value is always empty and the title joins the mode's string with the
        // azimuth, e.g. a length of "350 m" gives "350 m, " followed by the azimuth; a null track
        // leaves the title starting with ", ".
        return if (needsAzimuth) {
            when (barMode) {
                BarMode.TARGET -> Texts("$length, $azimuth", "")
                BarMode.APPROACHING -> Texts("$approaching, $azimuth", "")
                BarMode.TRACK -> Texts("${track?.getText() ?: ""}, $azimuth", "")
            }
        } else {
            when (barMode) {
                BarMode.TARGET -> Texts(
                    ADE.getString(R.string.frg_map_to_target_distance),
                    length
                )

                BarMode.APPROACHING -> Texts(
                    ADE.getString(R.string.frg_map_to_target_approaching),
                    approaching
                )

                BarMode.TRACK -> Texts(
                    ADE.getString(R.string.frg_map_to_target_track),
                    track?.getText() ?: ""
                )
            }
        }
    }

    fun applyTrackGeometry(geometry: Geometry?) {
        // Both unit variants are computed here so that getText can switch between them later; a
        // null geometry yields a zero length in each.
        track = TrackTexts(
            metric = getString(geometry, MeasureUnits.METERS),
            british = getString(geometry, MeasureUnits.FEET)
        )
    }

    companion object {

        fun getString(
            geo: Geometry?,
            units: MeasureUnits
        ): String {
            val unitsData = units.unitsData(false)
            val lengthUnits = unitsData.length
            // A null geometry skips the calculator and returns "0" followed by the minor length
            // unit string.
            if (geo == null) {
                return "0 ${ADE.getString(lengthUnits.minor.rid)}"
            }
            val calc: Calculator = if (units == MeasureUnits.FEET)
                LengthFeetCalc(
                    R.string.frg_map_to_target_length,
                    R.string.length_ft,
                    R.string.length_ml,
                )
            else
                LengthMetersCalc(
                    R.string.frg_map_to_target_length,
                    R.string.length_m,
                    R.string.length_km,
                )
            val result = Calculator.bestResult(
                calc.calculate(
                    geo,
                )
            )
            // Kilometer results under 100 pass the raw Double to the km format string, so
            // fractions can show; every other result, e.g. 150 km or 800 m, is rounded to an Int
            // first.
            return if ((result.unitsResId == R.string.length_km) &&
                (result.measure < 100.0)
            ) {
                String.format(
                    ADE.getString(R.string.frg_map_to_target_length_km),
                    result.measure,
                    ADE.getString(result.unitsResId)
                )
            } else {
                String.format(
                    ADE.getString(result.formatResId),
                    result.measure.roundToInt(),
                    ADE.getString(result.unitsResId)
                )
            }
        }

    }

}
