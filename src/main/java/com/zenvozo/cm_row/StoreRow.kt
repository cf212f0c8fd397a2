/*
 * Holds a pending edit of one feature in a GeoPackage map layer: either an existing feature given
 * by layer and oid, or a new one started from a geometry type or a ready geometry. Field edits are
 * buffered in a name-keyed map, and geometry and z are kept apart from it. Reads fall back to the
 * stored row for any field not yet edited. Setting the subtype field re-applies subtype defaults
 * through update, and setEditableLayer moves buffered values to another layer. commit writes the
 * buffer and geometry through the feature class, stores the returned oid and empties the buffer.
 */
package com.zenvozo.cm_row

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.stream.StreamUtils
import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.Row
import com.zenvozo.carrymap.sdk.geodatabase.Table
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator
import com.zenvozo.carrymap.sdk.geometry.UnitConverter
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.fixSeparator
import com.zenvozo.cm_geodatabase.commit
import com.zenvozo.cm_geodatabase.getCategoryField
import com.zenvozo.cm_geodatabase.getSubtypeCode
import com.zenvozo.cm_geodatabase.subtypeIsLinked
import com.zenvozo.cm_geodatabase.toGeodatabaseOrNull
import com.zenvozo.cm_geodatabase.TextType
import com.zenvozo.cm_geometry_info.GeometryParams
import com.zenvozo.cm_settings.ISettingsManager

import java.io.Closeable
import java.io.Serializable
import java.util.Calendar
import java.util.Date

class StoreRow(initData: InitData): DetectRow, Serializable {

    val geometryType: Geometry.Type

    /**
     * Z kept apart from the geometry; commit writes it into the first point of a Z-aware point
     * geometry, with null becoming NaN.
     */
    private var _z: Double? = null

    /**
     * Geometry being entered; edit mode starts with none, so getGeometry reads the stored feature
     * instead.
     */
    private var _geometryInput: GeometryInput
    var initialGeometry: Geometry? = null

    var shouldHintUser = true

    /**
     * Buffered values by field name; a key present with a null value is an explicit null, while a
     * missing key makes getValue read the stored row.
     */
    private val _data = mutableMapOf<String, Serializable?>()

    private var _layer: GPKGMapLayer? = null
    /**
     * Null for a new feature until commit stores the returned id; getOid reports 0 while it is
     * null.
     */
    private var _oid: Long? = null
    /**
     * Captured at construction and handed to the setDefaultName callback.
     */
    private val startDate = Calendar.getInstance().time

    val mode: Mode

    /**
     * WithFeatureRef maps to EDIT_FEATURE, WithGeometryType to CREATE_FEATURE, ForTrack to one of
     * the two track modes, and FromTargetMode to CREATE_FROM_TARGET_MODE.
     */
    sealed class InitData {

        class WithFeatureRef(val layer: GPKGMapLayer, val oid: Long): InitData()

        sealed class WithGeometry(val geometry: Geometry, val layer: GPKGMapLayer?): InitData() {

            class ForTrack(
                geometry: Geometry,
                layer: GPKGMapLayer?,
                val fromJournal: Boolean,
                val trackStartDate: Calendar,
                val trackStopDate: Calendar?
            ): WithGeometry(geometry, layer)

            class FromTargetMode(geometry: Geometry, layer: GPKGMapLayer?): WithGeometry(geometry, layer)
        }

        sealed class WithGeometryType(val geometryType: Geometry.Type, val layer: GPKGMapLayer?): InitData() {

            class Default(geometryType: Geometry.Type, layer: GPKGMapLayer?): WithGeometryType(geometryType, layer)

            class FastFeature(layer: GPKGMapLayer?): WithGeometryType(Geometry.Type.POINT, layer)
        }
    }

    enum class Mode {
        EDIT_FEATURE,
        CREATE_FEATURE,
        CREATE_TRACK,
        CREATE_TRACK_FROM_JOURNAL,
        CREATE_FROM_TARGET_MODE
    }

    /**
     * _layer must be assigned before setValue, hasZs or setupSymbolData run, since they all read
     * it; setupData then adds defaults only for keys not yet set, so track dates and cached symbol
     * values survive, and update runs last.
     */
    init {
        when (initData) {
            is InitData.WithFeatureRef -> {
                geometryType = initData.layer.featureClass.geometryType
                _geometryInput = GeometryInput.START(null)
                _layer = initData.layer
                _oid = initData.oid
                mode = Mode.EDIT_FEATURE
            }
            is InitData.WithGeometryType -> {
                geometryType = initData.geometryType
                _geometryInput = GeometryInput.START(null)
                _layer = initData.layer
                _oid = null
                mode = Mode.CREATE_FEATURE

                setupSymbolData()
            }
            is InitData.WithGeometry -> {
                geometryType = initData.geometry.type
                _geometryInput = GeometryInput.START(initData.geometry)
                _layer = initData.layer
                _oid = null

                when (initData) {
                    is InitData.WithGeometry.ForTrack -> {
                        mode = if (initData.fromJournal) {
                            Mode.CREATE_TRACK_FROM_JOURNAL
                        } else {
                            Mode.CREATE_TRACK
                        }

                        // Fields named by the localized creation and stop strings receive the
                        // track dates; a missing stop date is stored as an explicit null.
                        val fields = initData.layer?.featureClass?.allFields ?: emptyArray()

                        fields.firstOrNull { it.name == ADE.getString(R.string.creation_date) }?.let {
                            setValue(it, initData.trackStartDate)
                        }

                        fields.firstOrNull { it.name == ADE.getString(R.string.track_stop_date) }?.let {
                            setValue(it, initData.trackStopDate)
                        }
                    }

                    is InitData.WithGeometry.FromTargetMode -> {
                        mode = Mode.CREATE_FROM_TARGET_MODE

                        // hasZs is true when no feature class is available; applyZ ignores a 0.0 z
                        // taken from the geometry.
                        if (hasZs) {
                            initData.geometry.points.firstOrNull()?.let {
                                applyZ(it.z, fromGeom = true)
                            }
                        }
                    }
                }

                setupSymbolData()
            }
        }

        setupData()
        // With forCreate false, update changes nothing, so an edited feature keeps its stored
        // values.
        update(layer = _layer?.featureLayer, forCreate = initData !is InitData.WithFeatureRef)
    }

    fun getSymbol() = SymbolUtils.getSymbol(this)

    /**
     * Non-null only when both layer and oid are set, so after the first commit a new feature also
     * gets a ref, and setEditableLayer and setupData then do nothing.
     */
    fun getFeatureRef() = _layer?.let { layer -> _oid?.let { oid -> InitData.WithFeatureRef(layer, oid) } }

    /**
     * Defaults to true when the layer is missing, disposed or not loaded.
     */
    val hasZs: Boolean
        get() = getFeatureClass()?.hasZs ?: true

    fun getZ() = _z

    /**
     * Uses the pending geometry, falling back to the stored feature's geometry.
     */
    fun getGeometryParams() = GeometryParams.build(
        geometry = _geometryInput.geometry ?: getGeometry(),
        geometryType = geometryType,
        hasZ = hasZs,
        z = _z,
        settingsManager = CMBasic.settings as? ISettingsManager
    )

    fun getEditableLayer() = _layer

    // Moves the name and the values of matching fields over to the new layer's fields
    fun setEditableLayer(newLayer: GPKGMapLayer?) {
        // The layer of a feature that already has an oid cannot be changed.
        if (getFeatureRef() != null) return

        val newData = mutableMapOf<String, Serializable?>()

        newLayer?.featureClass?.let { newFeatureClass ->
            val oldFields = _layer?.featureClass?.allFields ?: emptyArray()

            // Copied because _data is cleared before newData is applied.
            val oldValues = HashMap(_data)
            val logicalValues = mutableMapOf<TextType, Any?>()
            // The name value follows its role: it is read from the field TextType.NAME picks in
            // the old layer and is given to the first matching field in the new layer.
            oldFields.firstOrNull { TextType.NAME.check(it, _layer?.featureLayer) }?.let {
                getValue(it)
            }?.let {
                logicalValues[TextType.NAME] = it
            }

            newFeatureClass.allFields.forEach { field ->
                if (field.name == newFeatureClass.subtypeField) {
                    newData[field.name] = newFeatureClass.subtypeDefaultCode
                } else {
                    // Iterates over a copy of the keys because a key is removed once matched, so
                    // only one new field receives each logical value.
                    for (logicalKey in HashSet(logicalValues.keys)) {
                        if (logicalKey.check(field, newLayer.featureLayer)) {
                            newData[field.name] = (logicalValues[logicalKey] as? Serializable)?.let {
                                field.toGeodatabaseOrNull(it, false)
                            }

                            logicalValues.remove(logicalKey)
                        }
                    }

                    // A same-name, same-type old field then overrides: its non-null buffered value
                    // wins, else the new default; a field matched by role and by name with
                    // buffered "A" ends as "A".
                    oldFields.firstOrNull { it.name == field.name && it.type == field.type }?.let { oldField ->
                        oldValues[oldField.name]?.let {
                            newData[oldField.name] = it
                        } ?: (field.defaultValue as? Serializable)?.let {
                            newData[field.name] = it
                        }
                    }
                }
            }
        }

        // hasZs is read before and after swapping _layer; when Z support changes, z is cleared.
        val oldHasZs = hasZs
        _layer = newLayer
        _data.clear()

        val newHasZs = hasZs
        if (newHasZs != oldHasZs) {
            applyZ(z = null, fromGeom = false)
        }

        // update runs after putAll so the new layer's subtype defaults follow its default subtype
        // code.
        _data.putAll(newData)
        update(layer = newLayer?.featureLayer, forCreate = true)
    }

    val isTrackCreating
        get() = mode == Mode.CREATE_TRACK || mode == Mode.CREATE_TRACK_FROM_JOURNAL

    fun getSpatialReference() = _layer?.featureClass?.spatialReference ?: SpatialReference.wgs84()

    /**
     * Only a STRING field identified by TextType.NAME is set; otherwise the call does nothing.
     */
    fun setName(value: String) {
        val fields = _layer?.featureClass?.allFields ?: emptyArray()
        fields.firstOrNull { TextType.NAME.check(it, _layer?.featureLayer) }?.let {
            if (it.type == Field.Type.STRING) {
                setValue(it, value)
            }
        }
    }

    fun setDefaultName(callback: (Date) -> String?) {
        callback(startDate)?.let {
            setName(it)
        }
    }

    /**
     * Restores the category value that commit last cached for this layer source; any missing piece
     * ends the call quietly.
     */
    private fun setupSymbolData() {
        val symbolName = getEditableLayer()?.source ?: return
        val editableLayer = getEditableLayer()?.featureLayer ?: return
        val symbolField = editableLayer.getCategoryField() ?: return

        val symbolValue = CacheSymbols.get(symbolName) ?: return
        setValue(symbolField, symbolValue)
    }

    /**
     * Existing keys win; the subtype field gets the default code and others their default value
     * when it is Serializable.
     */
    private fun setupData() {
        if (getFeatureRef() != null) return
        val featureClass = _layer?.featureClass ?: return

        featureClass.allFields.forEach { field ->
            if (_data.containsKey(field.name)) return@forEach
            if (field.name == featureClass.subtypeField) {
                _data[field.name] = featureClass.subtypeDefaultCode
            } else {
                (field.defaultValue as? Serializable)?.let {
                    _data[field.name] = it
                }
            }
        }
    }

    override fun getOid() = _oid ?: 0L

    override fun getLayerUid() = getLayer()?.uid

    override fun getLayerCaption() = getLayer()?.name

    override fun getLayer() = _layer?.featureLayer

    /**
     * New features (oid null or 0) return the pending geometry; saved ones read the stored
     * geometry in the class's own reference, ignoring any pending one.
     */
    override fun getGeometry(): Geometry? {
        val oid = _oid
        if (oid == null || oid == 0L) {
            return _geometryInput.geometry
        } else return getFeatureClass()?.let {
            it.getGeometry(oid, it.spatialReference)
        }
    }

    override fun getClusterExtent(): Envelope? = null
    override fun getDistanceToPoint(): Double? = null
    override fun getCaption(): String? = null

    override fun getLabelPoint() = TopologicalOperator.findLabelPoint(getGeometry())

    /**
     * A failed projection yields null instead of throwing.
     */
    override fun getLabelPoint(spatialReference: SpatialReference): GeoPoint? = try {
        TopologicalOperator.findLabelPoint(getGeometry()?.castToProjection(spatialReference))
    } catch (e: Exception) {
        null
    }

    override fun getDetectable() = _layer

    /**
     * Null for a disposed or unloaded layer; hasZs, getRow, getField and commit all depend on
     * this.
     */
    fun getFeatureClass(): FeatureClass? {
        val editableLayer = _layer
        return if (editableLayer == null || editableLayer.isDispose || !editableLayer.isLoad) null else{
            editableLayer.featureClass
        }
    }

    /**
     * The caller owns the returned row; getValue disposes it after reading.
     */
    fun getRow(): Row? {
        val oid = _oid ?: return null
        if (oid == 0L) return null

        val featureClass = getFeatureClass() ?: return null
        return featureClass.getRow(oid)
    }

    /**
     * Projects into the layer's reference, or WGS84 with no layer, before storing; user-action
     * input also takes z from its first point, and a zero or missing z is then ignored by applyZ.
     */
    fun applyGeometry(newGeometry: GeometryInput) {
        val spatialReference = _layer?.featureClass?.spatialReference ?: SpatialReference.wgs84()
        newGeometry.project(spatialReference)
        _geometryInput = newGeometry

        if (newGeometry is GeometryInput.SPECIAL_USER_ACTION) {
            newGeometry.geometry?.points?.firstOrNull()?.let {
                applyZ(it.zOrZero(), fromGeom = true)
            }
        }
    }

    fun applyZ(z: Double?, fromGeom: Boolean) {
        // A zero z from geometry counts as none and keeps the previous value, while a null from
        // the user clears it.
        if (z == 0.0 && fromGeom) return
        _z = z
    }

    /**
     * A buffered value wins even when null; otherwise the stored row is read, a null STRING
     * becomes "", and a new feature gives null.
     */
    fun getValue(field: Field): Any? {
        return if (_data.containsKey(field.name)) {
            _data[field.name]
        } else {
            val row = getRow() ?: return null
            val result = row.getValue(field)
            row.dispose()

            if (result == null && field.type == Field.Type.STRING) {
                ""
            } else {
                result
            }
        }
    }

    /**
     * Setting the subtype field re-runs update, which can overwrite buffered values of fields with
     * a subtype domain; returns this for chaining.
     */
    fun setValue(field: Field, value: Serializable?): StoreRow {
        _data[field.name] = value

        getEditableLayer()?.featureLayer?.let { editLayer ->
            if (field.name == editLayer.featureClass?.subtypeField) {
                update(layer = editLayer, forCreate = true)
            }
        }

        return this
    }

    fun setValueOrZ(field: Field, value: Serializable?) {
        // The Z pseudo-field text is parsed after fixSeparator(","), converted from the user's
        // minor length units to meters, and a parse failure clears z; the raw value is still
        // buffered, and commit keeps it only if getField finds that name.
        if (field == GeometryParams.FIELD_Z) {
            val settingsManager = CMBasic.settings as? ISettingsManager ?: return
            val units = settingsManager.getUnitsData(false)?.length?.minor?.units
            val result = try {
                value?.let {
                    GeometryParams.formatter.parse(it.toString().fixSeparator(","))?.toDouble()
                }?.let {
                    UnitConverter.convertUnits(it, units, UnitConverter.LinearUnits.METERS)
                }
            } catch (e: Exception) {
                null
            }

            applyZ(result, fromGeom = false)
        }

        setValue(field, value)
    }

    /**
     * The subtype code comes from current values, buffered or stored; each field with a domain for
     * that code gets the subtype default, or null if that is not Serializable, and with no code,
     * fields linked to the subtype are set to null.
     */
    fun update(layer: FeatureLayer?, forCreate: Boolean) {
        val featureClass = layer?.featureClass ?: return
        val allFields = featureClass.allFields

        val subtypeValue = featureClass.getSubtypeCode(::getValue)

        allFields.forEach {
            val fieldName = it.name

            if (forCreate) {
                if (subtypeValue != null) {
                    featureClass.getSubtypeDomain(subtypeValue, fieldName) ?: return@forEach
                    val value = featureClass.getSubtypeDefaultValue(subtypeValue, fieldName) as? Serializable
                    _data[fieldName] = value
                } else if ((featureClass as Table).subtypeIsLinked(fieldName)) {
                    _data[fieldName] = null
                }
            }
        }
    }

    /**
     * Only buffered field values are dropped; pending geometry and z remain.
     */
    fun undo() {
        if (_data.isNotEmpty()) {
            _data.clear()
        }
    }

    fun commit() {
        // Returns with nothing to write, or when the layer is unusable, leaving the buffer intact.
        if (_data.isEmpty() && _geometryInput.geometry == null) return

        val geodatabase = getFeatureClass() ?: return

        (getEditableLayer()?.featureLayer?.getCategoryField())?.let {
            val symbolName = getEditableLayer()?.source
            if (_data.containsKey(it.name) && symbolName != null) {
                CacheSymbols.add(symbolName, _data[it.name])
            }
        }

        val fields = mutableMapOf<Field, Any?>()

        // Names the current feature class does not know are dropped.
        _data.forEach { (name, value) ->
            val field = getField(name) ?: return@forEach
            fields[field] = value
        }

        _geometryInput.geometry?.let {
            // Z awareness is matched to the class; the point is removed and re-added so the
            // geometry takes the changed z.
            val geometry = it.hasZsUpdate(geodatabase.hasZs)
            val z = _z

            if (geometry.hasZs && geometryType == Geometry.Type.POINT) {
                geometry.points.firstOrNull()?.let {
                    it.z = z ?: Double.NaN

                    geometry.removePoint(0)
                    geometry.addPoint(it)
                }
            }

            val shapeField = geodatabase.fieldShape
            fields[shapeField] = geometry
        }

        // The returned id is stored, so a new feature afterwards reads its geometry and values
        // from the stored row.
        _oid = geodatabase.commit(fields, _oid)

        // Closeable values in the written map are closed, and clearing the buffer sends later
        // reads to the stored row.
        clear(fields)
        _data.clear()
    }

    fun getField(name: String) = getFeatureClass()?.getField(name)

    private fun clear(data: Map<Field, Any?>) {
        data.values.forEach {
            if (it is Closeable) {
                StreamUtils.close(it)
            }
        }
    }
}
