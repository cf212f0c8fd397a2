/*
 * Decides which feature field supplies a text value. NAME accepts a user-available field that
 * matches the layer's display field, or, when no display field is set, the standard NAME field
 * compared without regard to case. emptyTextRID gives the string resource used when the value is
 * empty.
 */
package com.zenvozo.cm_geodatabase

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.geodatabase.Field

enum class TextType {
    NAME;

    fun check(field: Field, featureLayer: FeatureLayer?): Boolean {
        if (field.isUserAvailable()) {
            when (this) {
                NAME -> {
                    val displayField = featureLayer?.displayField ?: ""
                    // A null layer is handled the same way as an empty display field.
                    return if (displayField.isNotEmpty()) {
                        field.name == displayField
                    } else {
                        field.name.equals(Field.NAME.name, true)
                    }
                }
            }
        }
        return false
    }

    val emptyTextRID: Int get() {
        return when (this) {
            NAME -> R.string.feature_creation_object_name
        }
    }
}
