/*
 * Size and x and y offsets for a marker symbol, all stored as Doubles.
 */
package com.zenvozo.cm_target

data class MarkerSymbolParameters(
    val size: Double,
    val xOffset: Double,
    val yOffset: Double
)
