package com.zenvozo.cm_feature_info

/**
 * Searches every group's fields in order and returns the first exact name match, or null when none
 * matches or the list is empty.
 */
fun List<FeatureInfoGroup>.find(fieldName: String): FieldContent? {
    return asSequence().map { it.all }.flatMap{ it.asSequence() }.find { it.field.name == fieldName }
}
