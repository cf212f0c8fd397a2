/*
 * Stores polyline geometries keyed by a string in a GeoPackage feature class, with one row per
 * key, and lets several threads share it. The constructor resolves the column names, using
 * defaults where none are given. It also picks the gpkg file, defaulting to the cache directory,
 * then opens or creates the feature class. Each public method takes a per-file ReentrantLock from
 * the companion map and delegates to an Impl method. That method searches by key through a cursor
 * and disposes of it in finally. Exceptions inside the Impl methods are caught and turned into
 * false, null or no action.
 */
package com.zenvozo.carrymap.sdk.geodatabase.geometry_storage

import android.content.Context

import com.zenvozo.carrymap.sdk.geodatabase.Cursor
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter
import com.zenvozo.carrymap.sdk.geodatabase.where.Expression
import com.zenvozo.carrymap.sdk.geodatabase.where.Operator
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.geometry.UnitConverter

import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.locks.ReentrantLock

/**
 * Хранилище геометрии
 *
 * Используется для хранения геометрии в базе данных и доступа к ней сразу из нескольких потоков.
 */
class GeometryStorage(input: StorageInput, context: Context) {

    /**
     * Geometry column: it uses the custom name when one is given, otherwise Field.SHAPE.
     */
    private val fieldShape: Field
    private val fieldOid = Field.OID
    /**
     * Required string column holding the lookup key; every search and delete matches on it.
     */
    private val fieldKey: Field
    private val fieldGeometryType: Field
    private val fieldCreationDate: Field
    private val fieldModificationDate: Field
    /**
     * Extra per-track columns. Their values are written only on insert and are read back into
     * StorageOutput by field name.
     */
    private val customData: Array<TrackCustomValue>?

    /**
     * Файл gpkg, используемый для хранения данных.
     */
    private val gpkgFile: File

    /**
     * Null when the workspace cannot be created; every operation then returns false or null, or
     * does nothing.
     */
    private val featureClass: FeatureClass?

    init {
        fieldShape = if (input.shapeFieldName != null)
            Field(input.shapeFieldName!!, Field.Type.GEOMETRY)
        else Field.SHAPE
        fieldKey = Field(input.keyFieldName ?: "key", Field.Type.STRING).setRequired(true)
        fieldGeometryType =
            Field(input.geometryTypeFieldName ?: "geometry_type", Field.Type.INTEGER)
        fieldCreationDate =
            Field(input.creationDateFieldName ?: "creation_date", Field.Type.DATE)
        fieldModificationDate =
            Field(input.modificationDateFieldName ?: "modification_date", Field.Type.DATE)
        customData = input.customData
        // Without an explicit file, every storage using the same cache directory shares cache.gpkg
        // and therefore one lock.
        gpkgFile = (input.gpkgFile ?: File(context.cacheDir, CACHE_FILE_NAME))
        // Must run last, because obtainFeatureClass reads the field properties and customData
        // assigned above.
        featureClass = obtainFeatureClass(
            input.featureClassName ?: "All_tracks", gpkgFile, input.hasZs
        )
    }

    /**
     * Fetched from the companion map on each access, so instances using an equal File share one
     * lock.
     */
    val lock get() = getLock(gpkgFile)


    fun getFeatureClass(): FeatureClass? {
        return featureClass
    }


    /**
     * Запись геометрии.
     *
     * @param key ключ, используемый для идентификации геометрии треков
     *
     * @param trackLine геометрия трека
     *
     * @param type тип геометрии
     */
    fun putTrackLine(key: String, trackLine: Geometry?, type: Geometry.Type): Boolean {
        val lock = this.lock
        // The lock is taken before try, so finally unlocks only a lock that was actually acquired.
        lock.lock()
        return try {
            putTrackLineImpl(key, trackLine, type)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Удаление геометрии для указанного ключа.
     *
     * @param key ключ, используемый для идентификации геометрии треков
     */
    fun remove(key: String): GeometryStorage? {
        val lock = this.lock
        lock.lock()
        try {
            removeImpl(key)
        } finally {
            lock.unlock()
        }
        // Returns this even when the key is absent or deletion failed.
        return this
    }

    /**
     * Получение геометрии по указанному ключу {@code key}.
     *
     * @param key ключ, используемый для идентификации геометрии треков
     */
    fun getStorageOutput(key: String): StorageOutput? {
        val lock = this.lock
        lock.lock()
        return try {
            getStorageOutputImpl(key)
        } finally {
            lock.unlock()
        }
    }

    private fun putTrackLineImpl(
        key: String, trackLine: Geometry?, geometryType: Geometry.Type
    ): Boolean {
        val featureClass = featureClass ?: return false
        // Only polylines are stored; a null geometry or any other type returns false without
        // touching the file.
        if (trackLine == null || trackLine.type != Geometry.Type.POLYLINE) return false
        var cursor: Cursor? = null
        return try {
            cursor = featureClass.search(obtainQueryFilter(key))
            if (cursor == null) {
                return false
            }
            // Only the first matching row is considered; its presence decides between insert and
            // update.
            val row = cursor.first
            when {
                row == null -> {
                    // A new key gets every initial column, including custom values and identical
                    // creation and modification dates.
                    featureClass.insert(
                        getInitialData(
                            key,
                            trackLine,
                            geometryType,
                        )
                    )
                }
                else -> {
                    // An existing key keeps its creation date, stored geometry type and custom
                    // values; only the shape and modification date change.
                    featureClass.update(
                        row.oid, mapOf(
                            fieldShape to trackLine,
                            fieldModificationDate to GregorianCalendar()
                        )
                    )
                }
            }
            true
        } catch (ignore: Exception) {
            false
        } finally {
            cursor?.dispose()
        }
    }

    private fun removeImpl(key: String) {
        val featureClass = featureClass ?: return
        try {
            // Looks up the row id first, then deletes by id; a missing key leaves the file
            // unchanged.
            val oid = getOid(key)
            oid ?: return

            featureClass.delete(oid)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getStorageOutputImpl(key: String): StorageOutput? {
        val featureClass = featureClass ?: return null
        var cursor: Cursor? = null
        return try {
            cursor = featureClass.search(obtainQueryFilter(key))
            // No row for the key yields null.
            val row = cursor!!.first ?: return null
            val geometry = row.getValue(featureClass.fieldShape) as Geometry
            // The stored integer is matched against Geometry.Type.index; a missing or unknown
            // value makes the whole result null.
            val geometryType = Geometry.Type.entries.firstOrNull {
                row.getValue(fieldGeometryType)?.toString()?.toIntOrNull() == it.index
            } ?: return null
            // The creation date is mandatory, since a non-Calendar value throws and the catch
            // returns null. The modification date may be null, for example on rows that existed
            // before that column was added.
            val creationDate = row.getValue(fieldCreationDate) as Calendar
            val modificationDate = row.getValue(fieldModificationDate) as? Calendar
            val customValues = HashMap<String, Any>()
            // Only custom fields with a non-null stored value appear in the map.
            customData?.forEach {
                row.getValue(Field(it.fieldName, it.fieldType))?.also { value ->
                    customValues[it.fieldName] = value
                }
            }
            // Every output carries the shared generalization tolerance from the companion object.
            StorageOutput(
                geometry,
                geometryType,
                creationDate,
                modificationDate,
                customValues,
                generalizedEpsilon
            )
        } catch (ignore: Exception) {
            null
        } finally {
            cursor?.dispose()
        }
    }

    /**
     * Requests only the OID column with an explicit equality operator. It returns null if nothing
     * matches or the search throws.
     */
    private fun getOid(key: String): Long? {
        var oid: Long? = null
        var cursor: Cursor? = null
        try {
            val queryFilter = QueryFilter()
            queryFilter.addField(fieldOid)
            queryFilter.whereClause = WhereClause(Expression(fieldKey), Operator.EQUAL, key)
            cursor = featureClass?.search(queryFilter)
            cursor?.first?.also {
                oid = it.oid
            }
        } catch (e: Exception) {
            return null
        } finally {
            cursor?.dispose()
        }
        return oid
    }

    /**
     * An existing class is reused, and only a missing modification-date column is added to it.
     * Custom data columns are created only together with a new class.
     */
    private fun obtainFeatureClass(
        featureClassName: String, gpkgFile: File, hasZ: Boolean
    ): FeatureClass? {
        val ws = GPKGWorkspace.createOrNull(gpkgFile, false, false, false) ?: return null
        return if (ws.dataSetNames.contains(featureClassName)) {
            (ws.openDataSet(featureClassName) as FeatureClass).apply {
                if (getField(fieldModificationDate.name) == null) {
                    addField(fieldModificationDate)
                }
            }
        } else {
            // New classes hold polylines in WGS84 over the world envelope, and hasZ decides
            // whether Z values are stored.
            ws.createFeatureClass(
                featureClassName,
                arrayListOf(
                    fieldOid,
                    fieldKey,
                    fieldShape,
                    fieldGeometryType,
                    fieldCreationDate,
                    fieldModificationDate,
                ).apply {
                    customData?.forEach {
                        add(Field(it.fieldName, it.fieldType))
                    }
                }.toTypedArray(),
                Geometry.Type.POLYLINE,
                SpatialReference.wgs84(),
                Envelope.world(),
                hasZ, false, false
            )
        }
    }

    /**
     * Selects all columns and filters on key equality; both the read path and the write path use
     * it.
     */
    private fun obtainQueryFilter(key: String): QueryFilter {
        return QueryFilter().apply {
            featureClass?.also {
                addFields(it.allFields)
            }
            whereClause = WhereClause(Expression(fieldKey), key)
        }
    }

    /**
     * Custom fields whose configured value is null are left out, so the new row gets no value for
     * them.
     */
    private fun getInitialData(
        trackKey: String,
        trackLine: Geometry,
        geometryType: Geometry.Type,
    ): Map<Field, Any> {
        val customValues = HashMap<Field, Any>()
        customData?.forEach {
            it.value?.also { value ->
                customValues[Field(it.fieldName, it.fieldType)] = value
            }
        }

        // Creation and modification dates share the same timestamp
        val calendar = GregorianCalendar()
        // The geometry type is stored as its integer index, which getStorageOutputImpl maps back
        // to a Geometry.Type.
        return mapOf(
            fieldKey to trackKey,
            fieldGeometryType to geometryType.index,
            fieldShape to trackLine,
            fieldCreationDate to calendar,
            fieldModificationDate to calendar,
        ) + customValues
    }

    companion object {
        /**
         * Имя файла кеша по умолчаню
         */
        const val CACHE_FILE_NAME = "cache.gpkg"
        /**
         * One lock per File, created on first request and never removed. Keys use File equality,
         * which compares the path as given, and every map access is guarded by obj.
         */
        private val lockMap = HashMap<File, ReentrantLock>()
        private val obj = Any()
        fun getLock(file: File): ReentrantLock = synchronized(obj) {
            lockMap.getOrPut(file) { ReentrantLock() }
        }

        /**
         * One meter expressed in decimal degrees, recomputed on every access.
         */
        val generalizedEpsilon
            get() = UnitConverter.convertUnits(
                1.0,
                UnitConverter.LinearUnits.METERS,
                UnitConverter.LinearUnits.DECIMAL_DEGREES
            )
    }
}
