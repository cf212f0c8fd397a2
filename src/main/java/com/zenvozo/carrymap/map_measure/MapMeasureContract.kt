package com.zenvozo.carrymap.map_measure

import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.carrymap.sdk.util.calculator.Calculator
import com.zenvozo.carrymap.sdk.util.calculator.meters.LengthMetersCalc
import com.zenvozo.carrymap.sdk.util.calculator.meters.SquareMetersCalc

/**
 * The measuring tool of the map: its modes, the data it is shown with, and what it tells its
 * owner.
 */
interface MapMeasureContract {

    enum class Mode { LENGTH, AREA, AZIMUTH, BUFFER }

    enum class ToastType { SPECIFY_POINT }

    /** The length and area units: a smaller and a larger one, each with its label. */
    class UnitsData(
        val length: RidData<UnitConverter.LinearUnits>,
        val square: RidData<UnitConverter.AreaUnits>
    ) {
        class UnitRID<T>(@StringRes val rid: Int, val units: T)

        class RidData<T>(@StringRes val format: Int, val minor: UnitRID<T>, val major: UnitRID<T>) {
            /** Measures a geometry on the ellipsoid in the minor, then the major unit. */
            val calculator: Calculator
                get() = object : Calculator(format, minor.rid, major.rid) {
                    override fun calculate(geometry: Geometry): List<Result> {
                        val minorUnits = minor.units
                        val majorUnits = major.units
                        return if (minorUnits is UnitConverter.LinearUnits && majorUnits is UnitConverter.LinearUnits) {
                            val meters = metersCalculator.calculate(geometry)[0].measure
                            results(UnitConverter.convertUnits(meters, UnitConverter.LinearUnits.METERS, minorUnits), minorUnits,
                                UnitConverter.convertUnits(meters, UnitConverter.LinearUnits.METERS, majorUnits), majorUnits)
                        } else {
                            val squareMeters = squareMetersCalculator.calculate(geometry)[0].measure
                            val from = UnitConverter.AreaUnits.SQUARE_METERS
                            results(UnitConverter.convertUnits(squareMeters, from, minorUnits as UnitConverter.AreaUnits), minorUnits,
                                UnitConverter.convertUnits(squareMeters, from, majorUnits as UnitConverter.AreaUnits), majorUnits)
                        }
                    }
                }
        }

        private companion object {
            val metersCalculator = LengthMetersCalc(0, 0, 0)
            val squareMetersCalculator = SquareMetersCalc(0, 0, 0)
        }
    }

    /** The toolbar in the map view that shows the measure, and the ids of its parts. */
    class UISource(
        val toolbar: View,
        @IdRes val toolbarInfoTextView: Int,
        @IdRes val toolbarValueTextView: Int,
        @IdRes val bufferTextView: Int,
        @IdRes val switcherButton: Int,
        @IdRes val toolbarCloseButton: Int
    )

    class Symbols(val line: Symbol, val fill: Symbol)

    /** The tool button (closed, open), the units switch and the toolbar's close button. */
    class Icons(val startMeasure: Drawable, val endMeasure: Drawable, val switcher: Drawable, val closeButton: Drawable)

    /** Where the modes are chosen. */
    sealed class Switcher {
        /** A row of mode buttons beside the tool button, outside the toolbar. */
        class OUTSIDE_BAR(
            val icons: Map<Mode, Drawable>,
            val position: Position,
            val elevation: Int,
            val shadowColor: Int
        ) : Switcher() {
            enum class Position { TO_BUTTON_LEFT }
        }
    }

    /** The colours of the buffer radius button in the toolbar. */
    class Buffer(@ColorRes val backgroundColor: Int, @ColorRes val inactiveButtonTextColor: Int)

    /** The north line drawn from the azimuth's first point, and the angle label. */
    class Azimuth(val toNorthString: String, @ColorRes val toNorthColor: Int, val textSize: Float, @ColorRes val textColor: Int)

    class UIData(
        val symbols: Symbols,
        val icons: Icons,
        val switcher: Switcher,
        measureUnits: UnitsData,
        val measureBufferDialog: Buffer,
        val measureAzimuth: Azimuth,
        val toastsTexts: Map<ToastType, Int>
    ) {
        var units: UnitsData = measureUnits
    }

    interface IEventListener {
        fun onOpenMeasure()
        fun onCloseMeasure(geometry: Geometry?)
        fun onMeasureChanged(geometry: Geometry, result: Calculator.Result)
        fun onStartMode(mode: Mode)
        fun onCopyValue()
    }

    /** Points given by other means than a tap, e.g. the location. */
    interface IInput {
        fun measureInputAddPoint(point: GeoPoint)
    }

    interface IView {
        /** The mode while the tool is open; null while it is closed. */
        val activeMode: Mode?

        /** Set again to apply changed data, e.g. other units. */
        var uiData: UIData

        /** Null while the tool is closed. */
        fun getInput(): IInput?
    }
}
