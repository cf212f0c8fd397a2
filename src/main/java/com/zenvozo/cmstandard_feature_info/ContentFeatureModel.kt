/*
 * Collects what a feature-info view shows for one detected map feature: its layer and feature
 * class, the renderer's symbol assigner, an editable row with field models, computed measurements,
 * click-point coordinates and category symbols. build() must run before the other members, because
 * it fills mapLayer, featureLayer, featureClass and symbolAssigner, and for user features also
 * storeRow, fields, listItems and symbol. getVirtualFields reads the fields built there, so
 * trajectory speed and travel time appear only once fields exist. Coordinate formats share one
 * CoordinateTypeManager object across all instances, and getCoordinates moves it on to the next
 * format each time it is called.
 */
package com.zenvozo.cmstandard_feature_info

import com.zenvozo.ade.core.ADE.getString
import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.carto.Layer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.SymbolAssigner
import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner
import com.zenvozo.carrymap.sdk.cmf.CMMapLayer
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.map.layer.DynamicMapLayer
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.util.calculator.Calculator
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_coordinates.CoordinateTypeManager
import com.zenvozo.cm_coordinates.getCoordinates
import com.zenvozo.cm_feature_info.FilesBlockModel
import com.zenvozo.cm_feature_info.ImagesModel
import com.zenvozo.cm_geodatabase.FieldItemModel
import com.zenvozo.cm_geodatabase.ListItemModel
import com.zenvozo.cm_geometry_info.GeometryParams
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_row.StoreRowUtils
import com.zenvozo.cm_row.SymbolUtils
import com.zenvozo.cm_settings.ISettingsManager
import com.zenvozo.cm_settings_basic.ISettings
import com.zenvozo.cm_symbol_selection.SymbolModel
import com.zenvozo.cm_symbol_selection.SymbolWrapper
import com.zenvozo.cmstandard_settings.MeasureUnits
import com.zenvozo.cmstandard_settings.SettingsManager
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * geoPointClick is the tapped map point exposed as clickPoint; fromSearch is stored unchanged as
 * isFromSearch.
 */
class ContentFeatureModel(
    override val detectRow: DetectRow?, // may be null
    private var geoPointClick: GeoPoint?,
    fromSearch: Boolean = false
) : IContentFeatureModel {
    /**
     * build() fills this only for user features and only while it is still null, so a row assigned
     * earlier is kept.
     */
    override var storeRow: StoreRow? = null
    private var symbol: Symbol? = null
    private var featureClass: FeatureClass? = null
    var featureLayer: FeatureLayer? = null
    private var mapLayer: MapLayer? = null
    private var symbolAssigner: SymbolAssigner? = null
    override var listItems: List<ListItemModel> = ArrayList()
    override var fields: List<FieldItemModel> = ArrayList()

    override val isFromSearch: Boolean = fromSearch
    override val clickPoint: GeoPoint?
        get() = geoPointClick
    /**
     * This is a shared object, not a per-instance copy, so a coordinate type changed here is seen
     * by every model.
     */
    private val coordinateTypeManager: CoordinateTypeManager = CoordinateTypeManager
    /**
     * While this is true, symbols returns an empty list.
     */
    override var isReadOnly: Boolean = true

    /**
     * Initializes the model with data from the given [DetectRow].
     */
    override fun build() {
        if (detectRow != null) {
            // A detectable that is not a MapLayer leaves mapLayer null, which still makes
            // isUserFeature true.
            mapLayer = detectRow.detectable as? MapLayer
            val layer = detectRow.layer
            if (layer is FeatureLayer) {
                featureLayer = layer
                featureClass = layer.featureClass
                // symbolAssigner stays null when the layer has no ShapeRenderer, so symbols and
                // categoryField then return empty results.
                val renderer = featureLayer?.getRenderer(ShapeRenderer::class.java)
                symbolAssigner = renderer?.symbolAssigner
            }
        } else if (mapLayer is GPKGMapLayer) {
            (mapLayer as? GPKGMapLayer)?.let { layer ->
                featureLayer = layer.featureLayer
                featureClass = layer.featureClass
                val renderer = featureLayer?.getRenderer(ShapeRenderer::class.java)
                symbolAssigner = renderer?.symbolAssigner
            }
        }

        // The null check keeps a repeated build() from replacing a row that is already loaded.
        if (isUserFeature && storeRow == null) {
            storeRow = if (detectRow is StoreRow)
                detectRow
            else {
                val mapLayer = mapLayer as? GPKGMapLayer
                var oid: Long? = detectRow?.oid
                // An oid of 0 is treated as missing, so no row reference is created for it.
                if (oid == 0L) {
                    oid = null
                }
                // A StoreRow is only created for a GeoPackage layer with a real oid; with no map
                // layer, storeRow stays null.
                if (mapLayer != null && oid != null) {
                    StoreRow(StoreRow.InitData.WithFeatureRef(mapLayer, oid))
                } else {
                    null
                }
            }
            // Fields come from the row, class and layer just resolved, and listItems is built from
            // them.
            fields = buildFields()
            listItems = buildItems(fields)
        }
        // Non-user features are looked up with no field values, so only the oid and layer decide
        // their symbol.
        symbol = if (isUserFeature) {
            getSymbol(fields)
        } else {
            getSymbol(emptyList())
        }
    }

    /**
     * The order is an images block, the fields, the virtual fields, then a files block; for
     * example, 3 fields on a polygon give 7 items: images, 3 fields, area, perimeter and files.
     */
    private fun buildItems(fields: List<FieldItemModel>): List<ListItemModel> {
        val listItems: MutableList<ListItemModel> = ArrayList(fields)
        listItems.add(0, ImagesModel(emptyList(), false, true))
        listItems.addAll(getVirtualFields())
        listItems.add(FilesBlockModel(emptyList(), false, true))
        return listItems
    }

    /**
     * Falls back to 1 when the layer is not dynamic, has no map, throws on reading its map, or has
     * no featureLayer; otherwise the map's summed opacity for the feature layer is returned.
     */
    val opacity: Float
        get() {
            val layer = mapLayer as? DynamicMapLayer ?: return 1f
            val map = try {
                layer.map ?: return 1f
            } catch (e: Exception) {
                return 1f
            }
            return if (featureLayer != null) map.getSumOpacity(
                featureLayer as Layer
            ) else 1f
        }

    override fun buildFields(): List<FieldItemModel> {
        return StoreRowUtils.getFieldModels(storeRow, featureClass, featureLayer)
    }

    /**
     * Any exception while reading the caption is swallowed and yields null.
     */
    override val featureName: String? get() {
        try {
            val caption = detectRow?.caption
            if (caption != null) {
                return caption
            }
        } catch (_: Exception) {
        }
        return null
    }

    override val featureLayerName: String? get() {
        try {
            val layerCaption = detectRow?.layerCaption
            if (layerCaption != null) {
                return layerCaption
            }
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Null when there is no feature class or reading its geometry type throws.
     */
    override val geometryType: Geometry.Type? get() {
        try {
            return featureClass?.geometryType
        } catch (_: Exception) {
        }
        return null
    }

    override val currentSymbol: Symbol? get() {
        return symbol
    }

    /**
     * If a store row exists but its row cannot be loaded, the oid passed on is null; otherwise the
     * detected oid is used. The fetched row serves only this check and is disposed at once.
     */
    override fun getSymbol(fieldItemModels: List<FieldItemModel>): Symbol? {
        val featureLayer = featureLayer ?: return null
        val row = storeRow?.getRow()
        val oid: Long? = if (storeRow != null && row == null) {
            null
        } else {
            detectRow?.oid
        }
        row?.dispose()
        return SymbolUtils.getSymbol(featureLayer, oid, fieldItemModels)
    }

    /**
     * Each call advances the shared coordinate type first, so repeated calls step through the
     * formats. A non-empty system alias is passed to next() as its flag.
     */
    override fun getCoordinates(setting: ISettings.CoordinatesSystem): String? {
        val clickPoint = clickPoint ?: return null
        val nextCoordinateType = coordinateTypeManager.coordinateType.next(
            setting.systemCoordinateAlias.isNotEmpty()
        )
        coordinateTypeManager.coordinateType = nextCoordinateType
        val coordinates = clickPoint.getCoordinates(
            nextCoordinateType, setting
        )
        return coordinates?.text
    }

    /**
     * Unlike getCoordinates, this call keeps the current type. The exception is METERS with a main
     * wkid of 0, which is replaced by DMS and stored, so later calls continue from DMS.
     */
    override fun getInitialCoordinates(
        setting: ISettings.CoordinatesSystem, mainWkid: Int
    ): String? {
        val clickPoint = clickPoint ?: return null
        var coordinatesType = coordinateTypeManager.coordinateType
        if (coordinatesType == CoordinateTypeManager.CoordinateType.METERS && mainWkid == 0) {
            val defaultType = CoordinateTypeManager.CoordinateType.DMS
            coordinateTypeManager.coordinateType = defaultType
            coordinatesType = defaultType
        }
        val coordinates = clickPoint.getCoordinates(coordinatesType, setting)
        return coordinates?.text
    }

    override val isCmfFeature: Boolean get() {
        return mapLayer is CMMapLayer
    }

    /**
     * True both for GeoPackage layers and when no map layer was resolved.
     */
    override val isUserFeature: Boolean get() {
        return mapLayer is GPKGMapLayer || mapLayer == null
    }

    /**
     * Returns an empty list when there is no detect row, no geometry, or the settings are not a
     * SettingsManager.
     */
    fun getVirtualFields(): List<VirtualModel> {
        val detectRow = detectRow ?: return emptyList()
        val fields = ArrayList<VirtualModel>()
        val geometry = detectRow.geometry ?: return fields
        val settings = CMBasic.settings
        val settingsManager = settings as? SettingsManager ?: return fields
        when (geometry.type) {
            Geometry.Type.POINT -> {
                // Points without Z values get no height row.
                if (!detectRow.geometry.hasZs) {
                    return fields
                }
                // Only the first point's Z is used; a missing point counts as 0.
                val height: Double = geometry.points.firstOrNull()?.zOrZero() ?: 0.0
                val (value, units) = GeometryParams.getStringZ(height, settingsManager)
                // An empty formatted value is shown as "0 ".
                val valueString = if (value.isNotEmpty()) { "$value " } else { "0 " }
                fields.add(
                    VirtualModel(
                        getString(R.string.height), "$valueString$units"
                    )
                )
            }
            Geometry.Type.POLYLINE -> {
                // trajectories
                val lengthString = calculateLength(geometry, settingsManager)
                fields.add(VirtualModel(getString(R.string.length), lengthString))
                // Speed and travel time need both date fields, matched by their localized names,
                // and both values must be Calendars; otherwise only the length row is added.
                val trackStopDate = this.fields.firstOrNull {
                    it.field.name == getString(R.string.track_stop_date)
                } ?: return fields
                val creationDate = this.fields.firstOrNull {
                    it.field.name == getString(R.string.creation_date)
                } ?: return fields
                val trackStopDateValue = trackStopDate.value as? Calendar ?: return fields
                val creationDateValue = creationDate.value as? Calendar ?: return fields

                val timeDiffMillis = trackStopDateValue.getTimeInMillis() - creationDateValue.getTimeInMillis()
                val averageSpeed: String? =
                    calculateAverageSpeed(timeDiffMillis, geometry, settingsManager)
                if (averageSpeed != null) {
                    fields.add(
                        VirtualModel(getString(R.string.average_speed), averageSpeed)
                    )
                }
                val calculateTime: String? = calculateTime(timeDiffMillis)
                if (calculateTime != null) {
                    fields.add(
                        VirtualModel(getString(R.string.travel_time), calculateTime)
                    )
                }
            }
            Geometry.Type.POLYGON -> {
                // areas
                val areaString = calculateArea(geometry, settingsManager)
                fields.add(VirtualModel(getString(R.string.area), areaString))
                val lengthString = calculateLength(geometry, settingsManager)
                fields.add(
                    VirtualModel(getString(R.string.perimeter), lengthString)
                )
            }
            else -> return fields
        }
        return fields
    }

    private fun calculateAverageSpeed(
        timeDiffMillis: Long, geometry: Geometry, settingsManager: SettingsManager
    ): String? {
        // A zero time difference returns null before the division.
        if (timeDiffMillis == 0L) return null
        val measureUnits = settingsManager.measureUnits ?: return null
        val lengthCalculator = measureUnits.getLengthCalculator()
        return when (measureUnits) {
            MeasureUnits.METERS -> {
                // first throws if the calculator gives no kilometre result.
                val i = lengthCalculator.calculate(geometry)
                val calculatorResult =
                    i.first { it.units == UnitConverter.LinearUnits.KILOMETERS }
                // 1000 * 60 * 60 is milliseconds per hour, so this is distance per hour; for
                // example, 5 km over 1,800,000 ms gives 10.0.
                var averageSpeed =
                    calculatorResult.measure * 1000 * 60 * 60 / timeDiffMillis
                // speeds below 0.1 are not shown
                if (averageSpeed < 0.1) return null
                // Locale.ENGLISH forces a dot as the decimal separator, with one decimal place.
                String.format(Locale.ENGLISH, "%.1f", averageSpeed) +
                        " " + getString(R.string.callout_speed_units_meters)
            }

            MeasureUnits.FEET -> {
                val i = lengthCalculator.calculate(geometry)
                val calculatorResult =
                    i.first { it.units == UnitConverter.LinearUnits.MILES }
                // Same per-hour scaling on the miles result; for example, 3 miles over 7,200,000
                // ms gives 1.5.
                val averageSpeed =
                    calculatorResult.measure * 1000 * 60 * 60 / timeDiffMillis
                // speeds below 0.1 are not shown
                if (averageSpeed < 0.1) return null
                String.format(Locale.ENGLISH, "%.1f", averageSpeed) +
                        " " + getString(R.string.callout_speed_units_miles)
            }
        }
    }

    /**
     * Whole minutes are split into days, hours and minutes; for example, 90,060,000 ms is 1501
     * minutes, giving 1 day, 1 hour, 1 minute. Under one minute returns null.
     */
    private fun calculateTime(timeDiffMillis: Long): String? {
        val minutesTotal = timeDiffMillis / 60000
        val hoursTotal = minutesTotal / 60
        val days = hoursTotal / 24
        val hours = hoursTotal % 24
        val minutes = minutesTotal % 60

        if (days == 0L && hours == 0L && minutes == 0L) return null

        // Hours are left out when zero unless both days and minutes are non-zero, so 1 day and 5
        // minutes shows "0" hours between them.
        return ((if (days == 0L) "" else "$days " + getString(R.string.time_days) + " ") +
                (if (hours == 0L && (days == 0L || minutes == 0L)) ""
                else "$hours " + getString(R.string.time_hours) + " ") +
                if (minutes == 0L) ""
                else "$minutes " + getString(R.string.time_minutes))
    }

    /**
     * Uses the result bestResult picks, formatted with French number formatting plus its unit
     * name; returns an empty string when no measure units are set.
     */
    private fun calculateLength(geometry: Geometry, settingsManager: SettingsManager): String =
        settingsManager.measureUnits?.getLengthCalculator()?.let { calculator ->
            val result = Calculator.bestResult(calculator.calculate(geometry))
            NumberFormat.getNumberInstance(Locale.FRANCE)
                .format(result.measure)+" ${getString(result.unitsResId)}"
        } ?: ""

    /**
     * The hectare setting chooses which unit set supplies the area calculator.
     */
    private fun calculateArea(geometry: Geometry, settingsManager: ISettingsManager): String {
        val units = settingsManager.getUnitsData(settingsManager.useHectaresAreaUnits())
        val result = Calculator.bestResult(units.square.calculator.calculate(geometry))
        return NumberFormat.getNumberInstance(Locale.FRANCE)
            .format(result.measure) + " ${getString(result.unitsResId)}"
    }

    override val symbols: List<SymbolModel> get() {
        if (isReadOnly == true) {
            val emptyList = emptyList<SymbolModel>()
            return emptyList
        } else {
            val symbols: MutableList<SymbolModel> = ArrayList()
            val uniqueValueSymbolAssigner = symbolAssigner as? UniqueValueSymbolAssigner
                ?: return emptyList()
            val allSymbols = uniqueValueSymbolAssigner.allSymbols
            // Layers that are not GeoPackage layers wrap their symbols as points.
            val type = if (mapLayer is GPKGMapLayer)
                (mapLayer as GPKGMapLayer).featureClass.geometryType
            else
                Geometry.Type.POINT
            for (i in allSymbols.indices) {
                // wrap each symbol with the layer's geometry type
                val symbolWrapper = SymbolWrapper(allSymbols[i], type)
                val entryValue = uniqueValueSymbolAssigner.getEntryValue(i)
                symbols.add(SymbolModel(symbolWrapper, entryValue))
            }
            //default symbol for other category field values
            val defaultEntrySymbol = uniqueValueSymbolAssigner.defaultEntrySymbol
            // The default symbol goes first with a null entry value, so the list holds one more
            // item than allSymbols.
            symbols.add(0, SymbolModel(SymbolWrapper(defaultEntrySymbol, type), null))
            return symbols
        }
    }

    /**
     * Only the assigner's first field name is used; null when the assigner is not unique-value or
     * the feature class lacks that field.
     */
    override val categoryField: FieldItemModel? get() {
        val uniqueValueSymbolAssigner = symbolAssigner as? UniqueValueSymbolAssigner
            ?: return null
        val fieldName = uniqueValueSymbolAssigner.getFieldName(0)
        val field =
            featureClass?.getField(fieldName) ?: return null
        return StoreRowUtils.getFieldItemModel(storeRow, field, featureLayer)
    }

    /**
     * False when there is no map layer or no spatial reference.
     */
    override val isUnknownSR: Boolean get() {
        return mapLayer?.spatialReference?.isUnknown == true
    }
}
