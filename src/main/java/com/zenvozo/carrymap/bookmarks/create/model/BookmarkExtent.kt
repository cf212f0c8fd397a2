package com.zenvozo.carrymap.bookmarks.create.model

import java.io.Serializable

/** A bookmarked extent in WGS84 degrees. */
data class BookmarkExtent(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double
) : Serializable
