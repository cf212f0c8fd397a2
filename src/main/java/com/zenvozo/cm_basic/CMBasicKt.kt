/*
 * Adds Kotlin extensions that normalize decimal separators in a string and format a spatial
 * reference as a readable label.
 */
@file:JvmName("CMBasicKt")

package com.zenvozo.cm_basic

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import java.text.DecimalFormatSymbols
import java.util.Locale

fun String.fixSeparator(new: String): String {
    val separator = DecimalFormatSymbols(Locale.getDefault()).decimalSeparator
    // Dots, commas and any other locale separator are all replaced by the new string.
    val separators = if (separator in ".,") ".," else ".,$separator"
    var fixed = this
    for (currentSeparator in separators.toCharArray()) {
        fixed = fixed.replace(currentSeparator.toString(), new)
    }
    return fixed
}

val SpatialReference.info: String
    get() = if (isUnknown) ADE.getString(R.string.unknown_spatial_reference) else "$name (WKID:$wkId)"
