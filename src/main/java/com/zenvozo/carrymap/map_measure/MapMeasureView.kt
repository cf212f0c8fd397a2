/*
 * Turns taps on the map into a measured geometry. While the tool is open, a gesture handler passes
 * each confirmed single tap to addPoint, which edits the points list by the rules of the current
 * mode. update then redraws that list under fixed graphic ids and writes its measure into the
 * toolbar. open and close attach and detach the handler and show or hide the toolbar and mode row;
 * startMode resets the points and the unit choice. Every redraw reads the same state: points,
 * mode, unitIndex and bufferMeters.
 */
package com.zenvozo.carrymap.map_measure

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Build
import android.text.InputType
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.map_measure.MapMeasureContract.Mode
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol
import com.zenvozo.carrymap.sdk.display.LineSymbolEx
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.carrymap.sdk.map.manager.graphics.Graphics
import com.zenvozo.carrymap.sdk.map.manager.graphics.Marker
import com.zenvozo.carrymap.sdk.map.touch.GestureHandler
import com.zenvozo.carrymap.sdk.util.calculator.Calculator
import com.zenvozo.carrymap.sdk.view.map.MapView
import java.text.NumberFormat
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The measuring tool: the button opens and closes it; while open, taps on the map add points to
 * the measured geometry of the active mode, which is drawn on the map and measured in the toolbar.
 */
internal class MapMeasureView(
    private val mapView: MapView,
    private val uiSource: MapMeasureContract.UISource,
    uiData: MapMeasureContract.UIData,
    private val visibleModes: List<Mode>,
    private var mode: Mode,
    private val eventListener: MapMeasureContract.IEventListener?
) : MapMeasureContract.IView, MapMeasureContract.IInput {

    private val context: Context = mapView.context
    /**
     * Kept in the map's spatial reference (taps through deviceToMap, inputs cast). It holds every
     * vertex for LENGTH and AREA, at most two points for AZIMUTH and exactly one centre for
     * BUFFER.
     */
    private val points = mutableListOf<GeoPoint>()
    private var isOpen = false
    /**
     * Stays null until the radius dialog accepts a positive number. Neither startMode nor close
     * resets it, so later buffers reuse the radius without asking.
     */
    private var bufferMeters: Double? = null
    /** 0 shows the minor unit, 1 the major one, null the better of the two. */
    private var unitIndex: Int? = null
    /**
     * The index of the result last written to the toolbar. The units switch flips this value into
     * unitIndex.
     */
    private var shownIndex = 0

    /**
     * The button is created but not added to a parent here. Its layout changes move the mode row
     * next to it.
     */
    val button = ImageButton(context)
    private val switcher = LinearLayout(context)
    private val toolbar = uiSource.toolbar
    /**
     * Each toolbar part may be missing from the layout, so every use of these views goes through a
     * null check.
     */
    private val infoText: TextView? = toolbar.findViewById(uiSource.toolbarInfoTextView)
    private val valueText: TextView? = toolbar.findViewById(uiSource.toolbarValueTextView)
    private val bufferText: TextView? = toolbar.findViewById(uiSource.bufferTextView)

    override var uiData: MapMeasureContract.UIData = uiData
        set(value) {
            // Restyling comes before the redraw, so new symbols and units are used at once.
            // Setting other units re-measures the current points.
            field = value
            applyData()
            update()
        }

    override val activeMode: Mode?
        get() = if (isOpen) mode else null

    override fun getInput(): MapMeasureContract.IInput? = if (isOpen) this else null

    /**
     * onSingleTapConfirmed fires only once the tap is known not to start a double tap, so
     * double-tap zooming adds no point.
     */
    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Event coordinates are relative to the map view. Subtracting the first child's y
            // moves them into the drawing surface's frame; with no child the offset is 0. When the
            // map state or its conversion gives null, the tap is ignored.
            val surfaceY = mapView.getChildAt(0)?.y ?: 0f
            mapView.mapState?.deviceToMap(PointF(e.x, e.y - surfaceY))?.let { addPoint(it) }
            return true
        }
    })

    private val gestureHandler = object : GestureHandler(Int.MAX_VALUE) {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            tapDetector.onTouchEvent(event)
            // The map still pans and zooms while measuring.
            return false
        }
    }

    init {
        // The toolbar and the mode row stay hidden until open.
        toolbar.visibility = View.GONE
        switcher.orientation = LinearLayout.HORIZONTAL
        switcher.visibility = View.GONE
        mapView.addView(switcher)
        // One button per visible mode, added left to right in list order. Each is tagged with its
        // Mode so applyData and markActiveMode can match it to its icon and state.
        for (each in visibleModes) {
            val modeButton = ImageButton(context)
            modeButton.tag = each
            modeButton.setOnClickListener { startMode(each) }
            switcher.addView(modeButton)
        }
        // Must run after the mode buttons exist, because it styles and sizes them.
        applyData()
        button.setOnClickListener { if (isOpen) close() else open() }
        // The row's position comes from window locations, so it is recomputed whenever the button
        // is laid out again.
        button.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeSwitcher() }
        toolbar.findViewById<View>(uiSource.toolbarCloseButton)?.setOnClickListener { close() }
        toolbar.findViewById<View>(uiSource.switcherButton)?.setOnClickListener {
            // Flips to the other unit: a shownIndex of 0 gives 1 (major), and 1 gives 0 (minor).
            // The choice holds until startMode sets it back to null.
            unitIndex = 1 - shownIndex
            update()
        }
        valueText?.setOnClickListener { copyValue() }
        bufferText?.setOnClickListener { askBufferRadius() }
    }

    private fun applyData() {
        val data = uiData
        button.background = if (isOpen) data.icons.endMeasure else data.icons.startMeasure
        toolbar.findViewById<View>(uiSource.switcherButton)?.background = data.icons.switcher
        toolbar.findViewById<View>(uiSource.toolbarCloseButton)?.background = data.icons.closeButton
        bufferText?.setBackgroundColor(ContextCompat.getColor(context, data.measureBufferDialog.backgroundColor))
        bufferText?.setTextColor(ContextCompat.getColor(context, data.measureBufferDialog.inactiveButtonTextColor))
        // Reads the switcher data as OUTSIDE_BAR, the only kind Switcher declares.
        val outside = data.switcher as MapMeasureContract.Switcher.OUTSIDE_BAR
        // Elevation is given in dp and converted to pixels; for example, 4 at density 2.5 gives 10
        // px.
        switcher.elevation = outside.elevation * context.resources.displayMetrics.density
        // The shadow colour can only be set on API 28 and later; older devices keep the default
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) switcher.outlineSpotShadowColor = outside.shadowColor
        for (i in 0 until switcher.childCount) {
            val modeButton = switcher.getChildAt(i)
            // A mode without an icon keeps its button's previous background and size.
            val icon = outside.icons[modeButton.tag as Mode] ?: continue
            modeButton.background = icon
            modeButton.layoutParams = LinearLayout.LayoutParams(icon.minimumWidth, icon.minimumHeight)
        }
        markActiveMode()
    }

    private fun open() {
        // startMode at the end resumes the last chosen mode, clearing any points and showing the
        // hint toast.
        isOpen = true
        eventListener?.onOpenMeasure()
        toolbar.visibility = View.VISIBLE
        switcher.visibility = View.VISIBLE
        button.background = uiData.icons.endMeasure
        mapView.addGestureHandler(gestureHandler)
        placeSwitcher()
        startMode(mode)
    }

    private fun close() {
        // The geometry must be built before points are cleared and isOpen is reset. With no
        // points, the listener receives null.
        val geometry = if (points.isEmpty()) null else measuredGeometry()
        isOpen = false
        points.clear()
        clearGraphics()
        mapView.removeGestureHandler(gestureHandler)
        toolbar.visibility = View.GONE
        switcher.visibility = View.GONE
        button.background = uiData.icons.startMeasure
        eventListener?.onCloseMeasure(geometry)
    }

    private fun startMode(mode: Mode) {
        this.mode = mode
        // Clearing the points keeps geometry from mixing modes. Setting unitIndex to null goes
        // back to the automatic unit choice. The buffer radius is kept.
        points.clear()
        unitIndex = null
        markActiveMode()
        infoText?.setText(caption(mode))
        bufferText?.visibility = if (mode == Mode.BUFFER) View.VISIBLE else View.GONE
        eventListener?.onStartMode(mode)
        // The hint is shown on every mode start when a text for it is configured.
        uiData.toastsTexts[MapMeasureContract.ToastType.SPECIFY_POINT]?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
        }
        update()
    }

    private fun markActiveMode() {
        for (i in 0 until switcher.childCount) {
            val modeButton = switcher.getChildAt(i)
            // Inactive modes are drawn at 40% opacity.
            modeButton.alpha = if (modeButton.tag == mode) 1f else 0.4f
        }
    }

    /** The switcher stands to the left of the button, centred on it. */
    private fun placeSwitcher() {
        // Measuring with UNSPECIFIED gives the row its natural size even before it has been laid
        // out.
        switcher.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val buttonAt = IntArray(2).also { button.getLocationInWindow(it) }
        val mapAt = IntArray(2).also { mapView.getLocationInWindow(it) }
        val gap = 8 * context.resources.displayMetrics.density
        // Right edge sits 8 dp left of the button. Example: button at window x 900, map at 0, row
        // 300 px wide, density 2 gives x = 900 − 0 − 300 − 16 = 584.
        switcher.x = buttonAt[0] - mapAt[0] - switcher.measuredWidth - gap
        // Centres the row on the button; a 120 px button and an 80 px row give an offset of 20 px.
        switcher.y = buttonAt[1] - mapAt[1] + (button.height - switcher.measuredHeight) / 2f
    }

    override fun measureInputAddPoint(point: GeoPoint) {
        // Outside points are cast to the map's projection so they match tapped points. They are
        // dropped while the map has no state.
        val spatialReference = mapView.mapState?.spatialReference ?: return
        addPoint(point.castToProjection(spatialReference))
    }

    private fun addPoint(point: GeoPoint) {
        when (mode) {
            Mode.LENGTH, Mode.AREA -> points.add(point)
            Mode.AZIMUTH -> {
                // A third point starts a new azimuth.
                if (points.size == 2) points.clear()
                points.add(point)
            }
            Mode.BUFFER -> {
                points.clear()
                points.add(point)
                // Each tap moves the centre. The first tap without a radius opens the dialog;
                // until a radius is set, the lone point is drawn as a line.
                if (bufferMeters == null) askBufferRadius()
            }
        }
        update()
    }

    private fun measuredGeometry(): Geometry {
        // Needs at least one point, since first() fails on an empty list. Every part uses the
        // first point's spatial reference.
        val spatialReference = points.first().spatialReference
        val type = if (mode == Mode.AREA) Geometry.Type.POLYGON else Geometry.Type.POLYLINE
        val geometry = Geometry(type, false, false, spatialReference)
        geometry.addPoints(points.toTypedArray())
        val meters = bufferMeters
        // With a radius, a geodesic buffer around the single centre point replaces the line built
        // above. Without one, that one-point line is returned.
        if (mode == Mode.BUFFER && meters != null) {
            val center = Geometry(Geometry.Type.POINT, false, false, spatialReference)
            center.addPoint(points.first())
            return TopologicalOperator.geodesicBuffer(center, meters)
        }
        return geometry
    }

    /** Draws the geometry and shows its measure. */
    private fun update() {
        // Graphics and the value are cleared first, so an early return leaves nothing stale. An
        // empty value also makes copyValue do nothing.
        clearGraphics()
        bufferText?.text = bufferMeters?.let { formatLength(it) } ?: "—"
        valueText?.text = ""
        if (!isOpen || points.isEmpty()) return
        val geometry = measuredGeometry()
        // The fill symbol is used for areas, and for buffers once a radius exists.
        val fill = mode == Mode.AREA || (mode == Mode.BUFFER && bufferMeters != null)
        val symbols = uiData.symbols
        mapView.graphicsManager.putGraphics(Graphics(ID_GEOMETRY, geometry, if (fill) symbols.fill else symbols.line))
        if (mode == Mode.AZIMUTH) {
            // Azimuth skips the unit calculators, writes its own value and never calls
            // onMeasureChanged.
            showAzimuth()
            return
        }
        val measured = if (mode == Mode.AREA || mode == Mode.BUFFER) {
            // A buffer without a radius is a polyline and stops here, as does any polygon under 3
            // points. The polygon is closed on a clone, so the drawn geometry is not changed.
            if (geometry.type != Geometry.Type.POLYGON || geometry.pointCount < 3) return
            uiData.units.square.calculator.calculate(geometry.clone().apply { close() })
        } else {
            if (points.size < 2) return
            uiData.units.length.calculator.calculate(geometry)
        }
        // The calculators return the minor unit at index 0 and the major at 1. A unit chosen with
        // the switch wins; otherwise the calculator's best result is shown.
        shownIndex = unitIndex ?: measured.indexOf(Calculator.bestResult(measured))
        val result = measured[shownIndex]
        valueText?.text = format(result)
        eventListener?.onMeasureChanged(geometry, result)
    }

    /** The angle from north to the second point, and a north line as long as the azimuth line. */
    private fun showAzimuth() {
        if (points.size < 2) return
        val spatialReference = points[0].spatialReference
        val from = points[0].castToProjection(SpatialReference.wgs84())
        val to = points[1].castToProjection(SpatialReference.wgs84())
        // This is the initial great-circle bearing from WGS84 lon/lat. Example: from (0,0) to
        // (1,0) gives y = sin 1°, x = 0, so atan2 gives 90°, i.e. east. Adding 360 and taking the
        // remainder turns −90 into 270.
        val lat1 = Math.toRadians(from.y)
        val lat2 = Math.toRadians(to.y)
        val dLon = Math.toRadians(to.x - from.x)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        val azimuth = (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
        val text = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }.format(azimuth) + "°"
        valueText?.text = text

        // A flat-earth distance in degrees, with the longitude difference scaled by cos(lat1). For
        // example, (0,0) to (3,4) gives 5, so the north end lies 5° north of the first point. Its
        // latitude is capped at 89.9.
        val degrees = sqrt((to.y - from.y) * (to.y - from.y) + ((to.x - from.x) * cos(lat1)).let { it * it })
        val north = GeoPoint(from.x, min(from.y + degrees, 89.9), SpatialReference.wgs84()).castToProjection(spatialReference)
        val azimuthData = uiData.measureAzimuth
        val northColor = ContextCompat.getColor(context, azimuthData.toNorthColor)
        val northLine = Geometry(Geometry.Type.POLYLINE, false, false, spatialReference)
        // The north line begins at the stored first point and ends at the north point, which has
        // been cast back into the map's reference.
        northLine.addPoints(arrayOf(points[0], north))
        mapView.graphicsManager.putGraphics(Graphics(ID_NORTH_LINE, northLine,
            SimpleLineSymbol(SimpleLineSymbol.Style.DASH, northColor, 0.6, LineSymbolEx.JoinType.BEVEL)))
        mapView.graphicsManager.putGraphics(Marker(ID_NORTH_LABEL, north, label(azimuthData.toNorthString, northColor)))
        mapView.graphicsManager.putGraphics(Marker(ID_ANGLE_LABEL, points[1],
            label(text, ContextCompat.getColor(context, azimuthData.textColor))))
    }

    private fun label(text: String, color: Int): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        // The text size is taken as sp and scaled to pixels.
        paint.textSize = uiData.measureAzimuth.textSize * context.resources.displayMetrics.scaledDensity
        // Adds a 1 px margin on each side. The baseline is drawn at 1 − ascent (ascent is
        // negative), so the tops of the glyphs start at y = 1.
        val width = paint.measureText(text).toInt() + 2
        val height = (paint.descent() - paint.ascent()).toInt() + 2
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawText(text, 1f, 1f - paint.ascent(), paint)
        return bitmap
    }

    private fun clearGraphics() {
        // All four ids are removed in every mode, so leaving azimuth also removes its line and
        // labels.
        for (id in listOf(ID_GEOMETRY, ID_NORTH_LINE, ID_NORTH_LABEL, ID_ANGLE_LABEL))
            mapView.graphicsManager.removeGraphics(id)
    }

    private fun format(result: Calculator.Result): String {
        val number = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }.format(result.measure)
        // The format resource receives the number (at most 2 decimals, in locale format) and the
        // unit's label.
        return context.getString(result.formatResId, number, context.getString(result.unitsResId))
    }

    /** The radius in the minor length unit. */
    private fun formatLength(meters: Double): String {
        val length = uiData.units.length
        val value = UnitConverter.convertUnits(meters, UnitConverter.LinearUnits.METERS, length.minor.units)
        val number = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }.format(value)
        return context.getString(length.format, number, context.getString(length.minor.rid))
    }

    private fun askBufferRadius() {
        val length = uiData.units.length
        MaterialDialog.Builder(context)
            .title(R.string.measure_buffer_radius)
            .content(length.minor.rid)
            .inputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            .input(null, null, false) { _, input ->
                val value = input.toString().replace(',', '.').toDoubleOrNull() ?: return@input
                if (value <= 0) return@input
                // The entered value is in the minor unit and is stored in meters; update then
                // redraws the buffer.
                bufferMeters = UnitConverter.convertUnits(value, length.minor.units, UnitConverter.LinearUnits.METERS)
                update()
            }
            .positiveText(R.string.dlg_btn_ok)
            .negativeText(R.string.dlg_btn_cancel)
            .show()
    }

    private fun copyValue() {
        // Copies exactly the toolbar text, including its unit, labelled with the mode's caption.
        val value = valueText?.text?.toString().orEmpty()
        if (value.isEmpty()) return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(caption(mode)), value))
        Toast.makeText(context, R.string.msg_copy_in_clipboard, Toast.LENGTH_SHORT).show()
        eventListener?.onCopyValue()
    }

    private fun caption(mode: Mode): Int = when (mode) {
        Mode.LENGTH -> R.string.length
        Mode.AREA -> R.string.area
        Mode.AZIMUTH -> R.string.measure_azimuth
        Mode.BUFFER -> R.string.measure_buffer_radius
    }

    private companion object {
        /**
         * Fixed ids let each redraw and clearGraphics address the tool's own graphics.
         */
        const val ID_GEOMETRY = Int.MAX_VALUE - 20
        const val ID_NORTH_LINE = Int.MAX_VALUE - 21
        const val ID_NORTH_LABEL = Int.MAX_VALUE - 22
        const val ID_ANGLE_LABEL = Int.MAX_VALUE - 23
    }
}
