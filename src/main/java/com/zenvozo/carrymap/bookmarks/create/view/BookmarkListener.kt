package com.zenvozo.carrymap.bookmarks.create.view

/** The host of the bookmark views. */
interface BookmarkListener {
    /** Closes the menu the bookmarks were opened from, e.g. once the map shows one. */
    fun hideMenu()
}
