package com.zenvozo.cm_feature_info

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.cm_geodatabase.isCMEditable

/**
 * Searches every group's fields in order and returns the first exact name match, or null when none
 * matches or the list is empty.
 */
fun List<FeatureInfoGroup>.find(fieldName: String): FieldContent? {
    return asSequence().map { it.all }.flatMap{ it.asSequence() }.find { it.field.name == fieldName }
}

/**
 * One attribute row of the info panel: the field, its value, the text shown for it and whether
 * the user may change it (see isCMEditable). focused marks the row that holds the input focus.
 */
class FieldContent(
    val field: Field,
    val value: Any?,
    val detailText: CharSequence,
    featureLayer: FeatureLayer?,
    val mode: IFieldContentsSource.Mode
) {
    val isEditable = field.isCMEditable(featureLayer)

    val title: String get() = this.field.aliasName

    var focused = false

    val isFocused get() = focused
}
