package com.zenvozo.carrymap.bookmarks.create.model

import com.zenvozo.carrymap.sdk.geometry.GeoPoint

/** What the map shows when a bookmark is made: its centre, planar scale and extent. */
class ExtentBookmarkParams(val geoPoint: GeoPoint?, val scale: Double, val extent: BookmarkExtent)
