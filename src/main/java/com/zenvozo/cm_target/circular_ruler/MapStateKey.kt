package com.zenvozo.cm_target.circular_ruler

/** What a ruler computed for a map view depends on: its projection, whole-number scale and size. */
internal data class MapStateKey(
    val projectionId: String?,
    val mapScale: Int,
    val width: Int,
    val height: Int,
)
