/*
 * Drives the create-bookmark dialog. onAddBookmarkClicked asks the view to show the name dialog,
 * prefilled by the interactor, and the callback checks the entered name and saves it. bindView
 * must come before a click, because every view call goes through the nullable view. After
 * unbindView, a dialog button press does nothing.
 */
package com.zenvozo.carrymap.bookmarks.create.presenter

import com.zenvozo.carrymap.bookmarks.create.interactor.BookmarkNameInteractor
import com.zenvozo.carrymap.bookmarks.create.model.BookmarkExtent
import com.zenvozo.carrymap.bookmarks.create.model.ExtentBookmark
import com.zenvozo.carrymap.bookmarks.create.view.IBookmarksView
import com.zenvozo.carrymap.bookmarks.show.RIDContainer
import com.zenvozo.carrymap.bookmarks.show.view.BookmarkType
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.repo.resources.ResourceRepository

/**
 * Makes a bookmark: asks its name (prefilled with the next default name), refuses an empty or
 * taken name, and saves what the map shows.
 */
class BookmarkPresenter internal constructor(
    private val iBookmarkInteractor: BookmarkNameInteractor,
    iresourceRepository: ResourceRepository
) {
    /**
     * Nullable, so a callback that arrives after unbindView is ignored instead of reaching a
     * released view.
     */
    private var view: IBookmarksView? = null

    fun bindView(view: IBookmarksView) {
        this.view = view
    }

    fun unbindView() {
        view = null
    }

    fun onAddBookmarkClicked(type: BookmarkType) {
        when (type) {
            is BookmarkType.EXTENT -> {
                val texts = RIDContainer.shared?.texts
                view?.showDialog(texts?.text_msg_new_bookmark_name.orEmpty(), iBookmarkInteractor.getBookmarkName(), callback)
            }
        }
    }

    /**
     * The checks run in order: an empty name is reported before the conflict lookup, and no save
     * is tried unless both pass; a null geoPoint is reported as a failed save. Example: "  Home "
     * is trimmed to "Home". If a bookmark named "Home" exists, the same-name warning shows and the
     * dialog stays open.
     */
    private val callback = object : IBookmarksView.Callback {
        override fun onPositiveButtonClicked(name: String, scale: Double, geoPoint: GeoPoint?, extent: BookmarkExtent) {
            val view = view ?: return
            val texts = RIDContainer.shared?.texts
            val bookmarkName = name.trim()
            when {
                bookmarkName.isEmpty() ->
                    view.showMessage(texts?.text_header_warning, texts?.text_msg_enter_new_bookmark_name)
                iBookmarkInteractor.hasConflict(bookmarkName) ->
                    view.showMessage(texts?.text_header_warning, texts?.text_msg_same_bookmark_exists)
                geoPoint == null || !iBookmarkInteractor.saveBookmark(ExtentBookmark(geoPoint, bookmarkName, scale, extent)) ->
                    view.showMessage(texts?.text_header_warning, texts?.text_msg_bookmark_can_not_be_saved)
                else -> {
                    view.hideInputDialog()
                    texts?.let { view.showToast(it.text_msg_bookmark_saved) }
                    view.handleSuccessfulBookmarkSaving()
                }
            }
        }

        override fun onCancelButtonClicked() {
            view?.hideInputDialog()
        }
    }
}
