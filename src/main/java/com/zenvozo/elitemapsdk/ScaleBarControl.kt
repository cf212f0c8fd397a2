/*
 * Draws a scale bar under the map's middle and can change the map's scale from a dialog. prepare
 * keeps a weak reference to the map view and registers a listener, so each extent change and each
 * size change calls ScaleBarView.update. update measures a bar, restarts the fade and redraws it.
 * measure turns a screen span at the map's center into a ground distance, rounds it down to 1, 2
 * or 5 times a power of ten, and scales the bar to match. dispose must run to unregister the
 * listener.
 */
package com.zenvozo.elitemapsdk

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.text.InputType as TextInputType
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.util.calculator.Calculator
import com.zenvozo.carrymap.sdk.util.calculator.meters.LengthMetersCalc
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleTransformationListener
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * The map's scale bar: a bar as long as a round ground distance (measured by the calculator at
 * the map's center) with that distance above it. With isFadeScaleBar it fades out a while after
 * the map stops moving. With a KEYBOARD input a click asks for a scale (1:N) and moves the map
 * to it.
 */
class ScaleBarControl : ConstrainedControl(XConstraint.XPosition.middle, YConstraint.YPosition.bottom) {

    sealed class InputType {
        class KEYBOARD(val title: Int, val errorMessage: Int, val positiveButtonTitle: Int, val negativeButtonTitle: Int) : InputType()
    }

    class UIData(val calculator: Calculator, val isFadeScaleBar: Boolean, val inputType: InputType?)

    /**
     * The default measures in metres, never fades and has no input type, so askScale returns at
     * once and a click does nothing.
     */
    var uiData: UIData = UIData(LengthMetersCalc(R.string.frg_map_mv_length_format_string, R.string.length_m, R.string.length_km), false, null)
        set(value) {
            field = value
            (view as? ScaleBarView)?.update()
        }

    private var mapView: WeakReference<MapView>? = null

    private val transformationListener = object : SimpleTransformationListener() {
        override fun onExtentChanged(mapView: MapView, mapState: MapState) {
            (view as? ScaleBarView)?.update()
        }
    }

    /**
     * The height holds two text lines and four strokes: a text size of 12 and a stroke of 2 give
     * 32 pixels.
     */
    init {
        val resources = SDK.getContext().resources
        val textSize = resources.getDimensionPixelSize(R.dimen.scale_bar_text_size)
        val stroke = resources.getDimensionPixelSize(R.dimen.scale_bar_stroke)
        size = UISize(resources.getDimensionPixelSize(R.dimen.scale_bar_size), textSize * 2 + stroke * 4)
    }

    override fun prepare(parent: MapView): View {
        mapView = WeakReference(parent)
        val view = ScaleBarView(parent.context)
        view.setOnClickListener { askScale(it.context) }
        parent.addTransformationListener(transformationListener)
        return view
    }

    /** Centred, the bar can't leave the screen by its inset, so it is shown or hidden instead. */
    override fun apply(visibility: Boolean) {
        view?.visibility = if (visibility) View.VISIBLE else View.GONE
    }

    override fun dispose() {
        mapView?.get()?.removeTransformationListener(transformationListener)
    }

    private fun askScale(context: Context) {
        // Only a KEYBOARD input type opens the dialog; without a live map view and map state
        // nothing happens.
        val input = uiData.inputType as? InputType.KEYBOARD ?: return
        val mapView = mapView?.get() ?: return
        val mapState = mapView.mapState ?: return
        val editText = EditText(context)
        editText.inputType = TextInputType.TYPE_CLASS_NUMBER
        // The field starts with the current scale denominator, rounded to a whole number.
        editText.setText(mapState.geodesicalScale.roundToLong().toString())
        val dialog = AlertDialog.Builder(context)
            .setTitle(input.title)
            .setView(editText)
            .setPositiveButton(input.positiveButtonTitle, null)
            .setNegativeButton(input.negativeButtonTitle, null)
            .create()
        // The positive button gets its listener only once the dialog is shown, so a bad value
        // keeps the dialog open; a listener passed to the builder would dismiss it.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val scale = editText.text.toString().trim().toLongOrNull()
                // Empty, non-numeric or out-of-range text gives null from toLongOrNull, and it is
                // treated like zero or a negative number: the error shows and the dialog stays
                // open.
                if (scale == null || scale <= 0) {
                    editText.error = context.getString(input.errorMessage)
                } else {
                    // Gives the camera only the entered scale, and does not call animate() as the
                    // zoom and compass do.
                    MapCamera(scale.toDouble(), MapCamera.ScaleType.GEODESICAL).transform(mapView)
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    private inner class ScaleBarView(context: Context) : View(context) {
        private val stroke = resources.getDimension(R.dimen.scale_bar_stroke)
        private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.scale_bar_color)
            strokeWidth = stroke
            strokeCap = Paint.Cap.SQUARE
        }
        private val haloPaint = Paint(barPaint).apply {
            color = ContextCompat.getColor(context, R.color.scale_bar_stroke_color)
            strokeWidth = stroke * 3
        }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = barPaint.color
            textSize = resources.getDimension(R.dimen.scale_bar_text_size)
        }
        private val textHaloPaint = Paint(textPaint).apply {
            color = haloPaint.color
            style = Paint.Style.STROKE
            strokeWidth = stroke
        }
        /**
         * Fades the view to transparent over FADE_DURATION; update schedules it.
         */
        private val fadeOut = Runnable { animate().alpha(0f).setDuration(FADE_DURATION) }

        private var barLength = 0f
        private var text: String? = null

        fun update() {
            val mapState = mapView?.get()?.mapState
            // Three strokes are kept back because the halo line is three strokes wide and extends
            // 1.5 strokes past each end. A width of 0, before layout, leaves no bar and no text.
            val measured = if (mapState != null && width > 0) measure(mapState, width - stroke * 3) else null
            barLength = measured?.first ?: 0f
            text = measured?.second
            // Cancels any pending or running fade and restores full opacity, so the bar fades
            // FADE_DELAY after the last update.
            removeCallbacks(fadeOut)
            animate().cancel()
            alpha = 1f
            if (uiData.isFadeScaleBar) postDelayed(fadeOut, FADE_DELAY)
            invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            update()
        }

        /** The bar's length in pixels and its label, for at most maxLength pixels of the map. */
        private fun measure(mapState: MapState, maxLength: Float): Pair<Float, String>? {
            val spatialReference = mapState.spatialReference
            // Returning null leaves text null, and onDraw then draws nothing.
            if (spatialReference.isUnknown || maxLength <= 0) return null
            val rect = mapState.deviceRect
            val line = Geometry(Geometry.Type.POLYLINE, false, false, spatialReference)
            // The two points lie maxLength apart at the vertical center, placed evenly about the
            // horizontal center, and are converted to map coordinates before measuring.
            line.addPoint(mapState.deviceToMap(PointF(rect.exactCenterX() - maxLength / 2, rect.exactCenterY())))
            line.addPoint(mapState.deviceToMap(PointF(rect.exactCenterX() + maxLength / 2, rect.exactCenterY())))
            val result = try {
                // A calculation that throws or gives no best result hides the bar rather than
                // failing inside a listener.
                Calculator.bestResult(uiData.calculator.calculate(line))
            } catch (e: Exception) {
                null
            } ?: return null
            val measure = result.measure
            if (measure.isNaN() || measure <= 0) return null
            val round = roundDown(measure)
            // Rounding to one significant digit removes floating noise: 0.02 is computed as 0.01
            // times 2 and would otherwise print with stray digits.
            val label = String.format(
                context.getString(result.formatResId),
                BigDecimal(round).round(MathContext(1)).stripTrailingZeros().toPlainString(),
                context.getString(result.unitsResId)
            )
            // For example, 300 pixels measuring 740 gives a round 500, so the bar is 300 * 500 /
            // 740, about 202.7 pixels.
            return Pair((maxLength * round / measure).toFloat(), label)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val label = text ?: return
            // The bottom line sits 1.5 strokes in from the edges, and the end ticks rise three
            // strokes.
            val left = stroke * 1.5f
            val right = left + barLength
            val bottom = height - stroke * 1.5f
            val top = bottom - stroke * 3
            // The halo paint draws first so that the thinner bar paint lies on top of it.
            for (paint in listOf(haloPaint, barPaint)) {
                canvas.drawLine(left, bottom, right, bottom, paint)
                canvas.drawLine(left, top, left, bottom, paint)
                canvas.drawLine(right, top, right, bottom, paint)
            }
            // The label sits one stroke above the tick tops, its outline drawn before its fill.
            val baseline = top - stroke
            canvas.drawText(label, left, baseline, textHaloPaint)
            canvas.drawText(label, left, baseline, textPaint)
        }
    }

    companion object {
        private const val FADE_DELAY = 2000L
        private const val FADE_DURATION = 500L

        /** The largest 1, 2 or 5 times a power of ten not above the value: 740 gives 500. */
        private fun roundDown(value: Double): Double {
            // For 0.037 the power is 0.01 and the first digit is 3.7, so the result is 0.02; a
            // value of 0 or below is never passed here.
            val power = 10.0.pow(floor(log10(value)))
            val first = value / power
            return power * when {
                first >= 5 -> 5
                first >= 2 -> 2
                else -> 1
            }
        }
    }
}
