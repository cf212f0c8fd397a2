package com.zenvozo.carrymap.bookmarks.create.view

import com.zenvozo.carrymap.bookmarks.create.model.BookmarkExtent
import com.zenvozo.carrymap.sdk.geometry.GeoPoint

/** Where a bookmark is made: the name dialog and its messages. */
interface IBookmarksView : BookmarkListener {

    interface Callback {
        /** OK in the name dialog, with what the map shows now. */
        fun onPositiveButtonClicked(name: String, scale: Double, geoPoint: GeoPoint?, extent: BookmarkExtent)

        fun onCancelButtonClicked()
    }

    /** The name dialog, prefilled with defaultName; it stays open until hideInputDialog. */
    fun showDialog(message: String, defaultName: String, callback: Callback)

    fun hideInputDialog()

    fun showMessage(title: String?, description: String?)

    fun showToast(message: String)

    fun handleSuccessfulBookmarkSaving()
}
