/*
 * Thin layer over the bookmark repository for the create-bookmark screen: it proposes a default
 * name, checks for name clashes and saves.
 */
package com.zenvozo.carrymap.bookmarks.create.interactor

import com.zenvozo.carrymap.bookmarks.create.model.IBookmark
import com.zenvozo.carrymap.bookmarks.create.repository.IBookmarkRepository
import com.zenvozo.carrymap.bookmarks.show.RIDContainer
import com.zenvozo.repo.resources.ResourceRepository

internal class BookmarkNameInteractor(
    private val resourceRepository: ResourceRepository,
    private val repository: IBookmarkRepository
) {
    fun getBookmarkName(): String =
        repository.getBookmarkDefaultName(RIDContainer.shared?.texts?.text_bookmark_name)

    fun hasConflict(bookmarkName: String): Boolean =
        repository.hasBookmark(bookmarkName = bookmarkName)

    /**
     * Returns the repository's Boolean outcome unchanged.
     */
    fun saveBookmark(bookmark: IBookmark): Boolean =
        repository.addBookmark(bookmark)
}
