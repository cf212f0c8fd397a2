/*
 * Builds the attribute display data for one feature from an IFieldContentsSource. Fields are
 * filtered by layer visibility, by user type and by TextType, and each remaining field becomes a
 * FieldContent with a formatted detail string. All of them go into a single FeatureInfoGroup.
 * Detail text prefers a domain name or a unique-value name resolved through the layer and subtype
 * code, and otherwise falls back to date formatting or toString. The feature class and subtype
 * code are derived from the source on every access and are never cached.
 */
package com.zenvozo.cm_feature_info

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.cm_geodatabase.TextType
import com.zenvozo.cm_geodatabase.getDomainName
import com.zenvozo.cm_geodatabase.getSubtypeCode
import com.zenvozo.cm_geodatabase.getUniqueValueEntry
import com.zenvozo.cm_geodatabase.UserTypes

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Возвращает набор информационных разделов (спиcоков [FieldContent]).
 * Поля отображенные на карте, только "view = true"
 */
fun IFieldContentsSource.fieldContentsSourceGetGroups (): List<FeatureInfoGroup> {
    // Read once, so every filter and every FieldContent uses the same layer.
    val featureLayer = fieldContentsSourceFeatureLayer
    val contents =
        fieldContentsSourceFields.filterNot {
            // A field is dropped only when the layer has field info for it and that info is not
            // visible. A null layer or missing info keeps the field.
            featureLayer?.getFieldInfo(it.name)?.let {
                !it.isVisible
            } ?: false
        }
            .filter {
                // Keeps user-type fields that match no TextType; fields matching a TextType can
                // instead be looked up with fieldContentsSourceGetFieldContent.
                it.type in UserTypes &&
                        TextType.values().none { type -> type.check(it, featureLayer) }
            }.map { field ->
                // Пустое значение заменяется текстом "нет данных"
                val detail = fieldContentsSourceGetDetail(field).ifEmpty {
                    ADE.getString(R.string.no_data_field)
                }
                FieldContent(
                    field,
                    fieldContentsSourceGetValue(field),
                    detail,
                    featureLayer,
                    fieldContentsSourceMode
                )
            }.filterNot {
                    // In EDIT mode non-editable contents are removed; in VIEW mode all of them
                    // stay.
                    fieldContentsSourceMode == IFieldContentsSource.Mode.EDIT && !it.isEditable
                }
    // Always returns exactly one group, even when contents is empty.
    return arrayListOf(FeatureInfoGroup().apply {
        addAll(contents)
    })
}

val IFieldContentsSource.fieldContentsSourceSubtypeCode: Int?
    get() = fieldContentsSourceFeatureClass?.run {
        getSubtypeCode {
            fieldContentsSourceGetValue(it)
        }
    }

fun IFieldContentsSource.fieldContentsSourceGetDetail(field: Field): String {
    fieldContentsSourceGetAssociatedText(field)?.let { return it }
    // A null value gives an empty string, which the group builder replaces with the no-data text.
    val value = fieldContentsSourceGetValue(field) ?: return ""
    return when (field.type) {
        Field.Type.DATE -> {
            (value as? Calendar)?.let {
                // A DATE value that is not a Calendar gives an empty string.
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(it.time)
            } ?: ""
        }

        else -> value.toString()
    }
}

/**
 *  Текст связанный с полем.
 */
fun IFieldContentsSource.fieldContentsSourceGetAssociatedText(field: Field): String? {
    val layer = fieldContentsSourceFeatureLayer ?: return null
    val subtypeCode = fieldContentsSourceSubtypeCode
    val value = fieldContentsSourceGetValue(field)
    // A domain name wins; otherwise the unique-value entry's name is used, and that name may be
    // null.
    return getDomainName(layer, value, field, subtypeCode) ?: getUniqueValueEntry(
        layer, value, field
    ).name
}

/**
 * Найти [FieldContent.field] по типу текста.
 */
fun IFieldContentsSource.fieldContentsSourceGetFieldContent(type: TextType): FieldContent? {
    val featureClass = fieldContentsSourceFeatureClass ?: return null
    val featureLayer = fieldContentsSourceFeatureLayer
    // Searches all fields of the feature class, not only fieldContentsSourceFields, and takes the
    // first match.
    val field = featureClass.allFields.firstOrNull {
        type.check(it, featureLayer)
    } ?: return null
    val value = fieldContentsSourceGetValue(field)
    return FieldContent(
        field, value, fieldContentsSourceGetDetail(field), featureLayer, fieldContentsSourceMode
    )
}

val IFieldContentsSource.fieldContentsSourceFeatureClass:FeatureClass?
    get() {
        return fieldContentsSourceFeatureLayer?.featureClass
    }
