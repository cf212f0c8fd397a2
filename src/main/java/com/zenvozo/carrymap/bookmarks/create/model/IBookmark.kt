/*
 * The bookmark contract shared by the repository, the presenter, the list screen and the map view;
 * name and point may change after creation.
 */
package com.zenvozo.carrymap.bookmarks.create.model

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import java.util.Calendar

interface IBookmark {
    var point: GeoPoint
    var name: String?
    var creationDate: Calendar?
    var modificationDate: Calendar?
    val extent: BookmarkExtent?
    val guid: String
    val scale: Double?
}
