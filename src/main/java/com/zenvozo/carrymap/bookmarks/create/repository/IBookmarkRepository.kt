package com.zenvozo.carrymap.bookmarks.create.repository

import com.zenvozo.carrymap.bookmarks.create.model.IBookmark

interface IBookmarkRepository {
    /** The first of "name 1", "name 2", ... that no bookmark has. */
    fun getBookmarkDefaultName(name: String?): String

    fun hasBookmark(bookmarkName: String): Boolean

    fun addBookmark(bookmark: IBookmark): Boolean

    /** The bookmarks, newest first. */
    fun getBookmarks(): List<IBookmark>

    fun renameBookmark(bookmark: IBookmark, name: String): Boolean

    fun removeBookmark(bookmark: IBookmark): Boolean
}
