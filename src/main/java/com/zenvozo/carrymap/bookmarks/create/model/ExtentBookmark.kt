/*
 * Holds one extent bookmark. It is Serializable so it can travel as an Intent extra, and a new one
 * gets a random UUID as its guid unless one is passed in.
 */
package com.zenvozo.carrymap.bookmarks.create.model

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import java.io.Serializable
import java.util.Calendar
import java.util.UUID

/** A bookmark of a map extent; point is its centre. */
class ExtentBookmark(
    override var point: GeoPoint,
    override var name: String?,
    override val scale: Double?,
    override val extent: BookmarkExtent?,
    override val guid: String = UUID.randomUUID().toString()
) : IBookmark, Serializable {
    /**
     * These are null until the repository fills them from a stored row.
     */
    override var creationDate: Calendar? = null
    override var modificationDate: Calendar? = null
}
