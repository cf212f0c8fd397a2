/*
 * Turns a point's x and y into display strings in one of three formats: decimal degrees to eight
 * places, degrees-minutes-seconds with hemisphere letters, or values projected to a configured
 * system to two places. Each factory returns a Coordinates whose type records whether the strings
 * hold degrees or meters, and text joins them for display.
 */
package com.zenvozo.cm_coordinates

import android.annotation.SuppressLint
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.cm_settings_basic.ISettings
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

data class Coordinates(
    val x: String,
    val y: String,
    val type: CoordType): Serializable {

    sealed class CoordType : Serializable {
        object DEGREE : CoordType()

        class METERS(
            val setting: ISettings.CoordinatesSystem
        ) : CoordType()
    }

    companion object {
        fun createForDD(x: Double, y: Double): Coordinates? {
            val formattedX = ddString(x)
            val formattedY = ddString(y)
            return Coordinates(formattedX, formattedY, CoordType.DEGREE)
        }

        @SuppressLint("DefaultLocale")
        fun createForDMS(x: Double, y: Double): Coordinates? {
            val dmsX = UnitConverter.translateDecimalDegreesToDMS(x)
            val dmsY = UnitConverter.translateDecimalDegreesToDMS(y)

            // Only strictly positive values get E or N; zero gets W or S.
            val directionX = if (x > 0) "E" else "W"
            val directionY = if (y > 0) "N" else "S"

            // English symbols keep the decimal separator a dot whatever the device locale is.
            val formatter = DecimalFormat("#0.00", DecimalFormatSymbols(Locale.ENGLISH))

            // Each part loses its sign, because the hemisphere letter carries the direction.
            val xString = "${abs(dmsX[0] as Int)}°${abs(dmsX[1] as Int)}'${
                formatter.format(abs(dmsX[2] as Double))
                    .replace(",", ".")
            }\"$directionX"
            val yString = "${abs(dmsY[0] as Int)}°${abs(dmsY[1] as Int)}'${
                formatter.format(abs(dmsY[2] as Double))
                    .replace(",", ".")
            }\"$directionY"

            return Coordinates(xString, yString, CoordType.DEGREE)
        }

        fun createWithSystem (
            geoPoint: GeoPoint,
            setting: ISettings.CoordinatesSystem
        ): Coordinates? {
            var coordinateStringX: String?
            var coordinateStringY: String?
            var coordinates: Coordinates? = null

            // When mainWKID is 0, no projection is made and null is returned.
            if (setting.mainWKID != 0) {
                // This formatter uses the default locale, so any decimal comma is replaced with a
                // dot below.
                val formatter = DecimalFormat("#0.00")
                val spatialReference = SpatialReference(setting.mainWKID)
                val newPoint = geoPoint.castToProjection(spatialReference)
                coordinateStringX = formatter.format(newPoint.x)
                coordinateStringX = coordinateStringX.replace(",", ".")
                coordinateStringY = formatter.format(newPoint.y)
                coordinateStringY = coordinateStringY.replace(",", ".")
                coordinates = Coordinates(coordinateStringX, coordinateStringY, CoordType.METERS(setting))
            }

            return coordinates
        }

        private fun ddString(degree: Double): String {
            // BigDecimal(double) keeps the exact binary value, so rounding HALF_UP to 8 places and
            // then toPlainString gives fixed digits with no exponent; for example, 12.5 gives
            // "12.50000000".
            var bigNumber = BigDecimal(degree)
            bigNumber = bigNumber.setScale(8, RoundingMode.HALF_UP)
            return bigNumber.toPlainString()
        }
    }

    /**
     * Degrees print as "y, x", latitude first; meters print x first and then append the system's
     * alias in parentheses.
     */
    val text: String?
        get() = when (type) {
            is CoordType.DEGREE -> {
                "$y, $x"
            }
            is CoordType.METERS -> {
                "$x, $y (${type.setting.systemCoordinateAlias})"
            }
        }
}
