/*
 * Extension helpers that write feature rows and turn field values into geodatabase types and
 * display text. commitWithAuthor adds modification date, author and feature_guid to the caller's
 * map, then updates an existing row or inserts a new one with a creation date. The converters
 * coerce serializable input to the type each field declares. The FieldItemModel helpers map stored
 * values to display text through symbol names, coded domains or date formatting. Stamped field
 * names come from ADE string resources and CMBasic brand settings, which isEditable-style checks
 * reuse to keep those fields read-only.
 */
package com.zenvozo.cm_geodatabase

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.geodatabase.Table
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_basic.CMBasic

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Field types offered to users; isUserAvailable also requires the field to be visible.
 */
val UserTypes = listOf(
        Field.Type.STRING,
        Field.Type.BOOLEAN,
        Field.Type.DATE,
        Field.Type.DOUBLE,
        Field.Type.INTEGER,
        Field.Type.SMALL_INTEGER,
        Field.Type.BIG_INTEGER
)

/**
 * Takes the author from the global CMBasic settings and delegates all writing to commitWithAuthor.
 */
fun FeatureClass.commit(data: MutableMap<Field, Any?>, oid: Long?):Long? {

    val author = CMBasic.settings.author

    return commitWithAuthor(author, data, oid)

}

/**
 * Mutates the caller's map by adding stamp fields before writing, and returns the oid for updates
 * or the result of insert for new rows.
 */
fun FeatureClass.commitWithAuthor(author: String, data: MutableMap<Field, Any?>, oid: Long?): Long? {

    // One UTC calendar serves as both modification and creation date, so a new row gets identical
    // values in both.
    val currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    // set important fields
    getField(ADE.getString(R.string.modification_date))?.let { data.put(it, currentDate) }

    // If brand settings define no author field, no author value is written.
    CMBasic.brandData.settings?.author?.field?.let { fieldName ->

        getField(fieldName)?.let { data.put(it, author) }
    }

    getField("feature_guid")?.let { field ->

        // an existing row keeps its guid, a new one gets a fresh guid
        val value = if (oid != null) {

            // Only the guid field is fetched for the existing row, and the row is disposed right
            // after reading.
            val row = getRow(oid, field)

            val guid = (row?.getValue(field) ?: "").toString()

            row?.dispose()

            // An existing row whose guid is missing or empty, say oid 5 with "", receives a fresh
            // UUID.
            if (guid.isEmpty()) UUID.randomUUID().toString() else null

        } else UUID.randomUUID().toString()

        value?.let { data.put(field, it) }
    }


    // The map can only be empty when the class has none of the stamped fields and the caller
    // passed nothing, in which case nothing is written.
    if (data.isEmpty())
        return oid

    var returnValue = oid

    // An oid of 0 is treated like null, so commit with oid 0 inserts a new row and returns its new
    // id.
    if (oid != null && oid != 0L)
        update(oid, data)
    else {
        // Creation date is set only on insert, and never overwrites a non-null value supplied by
        // the caller.
        getField(ADE.getString(R.string.creation_date))?.let { field ->
            if (data.get(field) == null)
                data.put(field, currentDate)
        }

        returnValue = insert(data)
    }


    return returnValue
}

/**
 * Returns the code only if the class names a subtype field, getValue yields an Int, and that code
 * maps to a non-empty subtype name; otherwise null.
 */
fun FeatureClass.getSubtypeCode(getValue: (Field) -> Any?): Int? {

    val subtypeFieldName = subtypeField

    // Covers both a null and an empty field name, since null?.isEmpty() is null and thus not
    // false.
    if (subtypeFieldName?.isEmpty() != false)
        return null

    val subtypeField = getField(subtypeFieldName)

    if (subtypeField == null)
        return null

    val value = getValue(subtypeField) as? Int

    val subtypeName = value?.let {
        getSubtypeName(it)
    }

    if ((subtypeName ?: "").isEmpty())
        return null

    return value
}

/**
 * True as soon as any subtype defines a domain or a default value for the field.
 */
fun Table.subtypeIsLinked(fieldName: String): Boolean {

    if (!hasSubtype())
        return false

    for (typeIndex in 0 until subtypeCount) {

        val subtypeCode = getSubtypeCode(typeIndex)

        val domain = getSubtypeDomain(subtypeCode, fieldName)

        if (domain != null)
            return true

        val defValue = getSubtypeDefaultValue(subtypeCode, fieldName)

        if (defValue != null)
            return true
    }

    return false
}

fun Field.isUserAvailable(): Boolean {

    if (!isVisible)
        return false

    return UserTypes.contains(type)
}

/**
 * Any conversion exception is swallowed, so null means the value could not be converted.
 */
fun Field.toGeodatabaseOrNull(data: Serializable, checkLength: Boolean): Serializable? {

    try {
        return this.toGeodatabaseOrThrow(data, checkLength)

    } catch (e: Exception) {

        return null
    }
}

@Throws(Exception::class)
fun Field.toGeodatabaseOrThrow(data: Serializable, checkLength: Boolean): Serializable {

    return when (type) {

        Field.Type.UNDEFINED,
        Field.Type.RASTER,
        Field.Type.ANNOTATION,
        Field.Type.SINGLE -> {
            data
        }
        Field.Type.BOOLEAN -> {
            // toBoolean gives true only for "true" in any case, so other text becomes false.
            data.toString().toBoolean()
        }
        Field.Type.SMALL_INTEGER,
        Field.Type.INTEGER,
        Field.Type.BIG_INTEGER -> {

            // All three integer types are parsed with toInt, producing an Int.
            data.toString().toInt()

        }
        Field.Type.DOUBLE -> {
            data.toString().toDouble()
        }
        Field.Type.STRING -> {

            // With length 5, "abcdefg" becomes "abcde"; a length of zero or less means no limit.
            if (checkLength && length > 0 && length < data.toString().count())
                data.toString().substring(0, length)
            else
                data.toString()

        }
        Field.Type.OID -> {
            data.toString().toLong()
        }
        Field.Type.GEOMETRY -> {

            data as? Geometry
                    ?: throw Exception("data must be Geometry for Field.Type.GEOMETRY")

        }
        Field.Type.GUID -> {
            data.toString()
        }
        Field.Type.BLOB -> {

            data as? ByteArray
                    ?: throw Exception("data is must be ByteArray for Field.Type.BLOB")

        }
        Field.Type.DATE -> {

            data as? Calendar
                    ?: throw Exception("data must be Calendar for Field.Type.DATE")
        }
    }
}

/**
 * A field is editable only if it is not one of the stamped fields and both the field and the
 * layer's field info allow it; without a layer or info, the layer check passes.
 */
fun Field.isCMEditable(featureLayer: FeatureLayer?): Boolean {

    val fieldName = name

    val fieldInfo = featureLayer?.getFieldInfo(fieldName)

    val fieldIsEditable = fieldInfo?.isEditable ?: true

    val modificationDate = ADE.getString(R.string.modification_date)

    val creationDate = ADE.getString(R.string.creation_date)

    val author = CMBasic.brandData.settings?.author

    val list = listOf(modificationDate, creationDate, "feature_guid", author?.field)

    return (!list.contains(fieldName) && isEditable && fieldIsEditable)
}

/**
 * A symbol whose second part equals the value shows its first part; if none matches, the raw value
 * is shown. A non-Calendar date value gives "".
 */
fun FieldItemModel.getViewField(): String {

    val value = this.value

    if (value != null && value != "") {

        val symbols = symbolNames

        if (symbols != null && symbols.isNotEmpty()) {
            for (i in symbols.indices) {
                if (value.toString() == symbols[i].second) {
                    return symbols[i].first
                }
            }
        } else {
            when (type) {

                Field.Type.INTEGER, Field.Type.SMALL_INTEGER, Field.Type.BIG_INTEGER, Field.Type.DOUBLE -> {

                    return value.toString()
                }

                Field.Type.DATE -> {

                    val calendar = value as? Calendar

                    calendar?.let {

                        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

                        return sdf.format(it.time)
                    }

                    return ""
                }
                else -> {}
            }
        }

        return value.toString()
    }

    // Null or empty values show a no-data text, with a separate text for the NAME field.
    return ADE.getString(if (field.name == Field.NAME.name) R.string.no_data_name else R.string.no_data_field)
}

/**
 * Returns the code name whose value's string form equals the field value, or "" when there is no
 * domain or no match.
 */
fun FieldItemModel.getCodedViewValue(): String {

    val domain = domain ?: return ""

    val value = value?.toString()

    for (i in 0 until domain.codeCount) {

        val codeName = domain.getCodeName(i)

        val codeValue = domain.getCodeValue(i).toString()

        if (value != null && value == codeValue) {

            return codeName
        }
    }

    return ""
}

/**
 * Domain code names come first, with a leading "" when the field is nullable so the user can pick
 * no value; otherwise symbol display names are listed.
 */
fun FieldItemModel.getAssociatedValues(): List<String> {
    val list = arrayListOf<String>()
    when {
        domain != null -> {
            val domain = domain!!

            for (i in 0 until domain.codeCount) {

                val codeName = domain.getCodeName(i)

                list.add(codeName)
            }
            if (isFieldNullable) {
                list.add(0, "")
            }
        }
        else -> {
            for (element in symbolNames) {
                list.add(element.first)
            }
        }
    }
    return list
}
