/*
 * Serializable pair of minimum and maximum scale values.
 */
package com.zenvozo.cm_basic

import java.io.Serializable

data class ScaleRange(
    val minScale: Double,
    val maxScale: Double
) : Serializable
