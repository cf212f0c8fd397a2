package com.zenvozo.carrymap.bookmarks.show.view

import com.zenvozo.carrymap.sdk.geometry.Envelope
import java.io.Serializable

sealed class BookmarkType : Serializable {
    /**
     * Extent bookmarks; envelope is the map's full extent in WGS84 (null when unknown), which
     * tells the bookmarks that can be shown on the map.
     */
    class EXTENT(val envelope: Envelope?) : BookmarkType()
}
