package com.zenvozo.carrymap.controls.core.search.model

import android.widget.AbsListView
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.detected.IPager

/**
 * Found features read page by page from a pager, for a list of objects. The rows read so far are
 * kept, together with the list's scroll position.
 */
open class DetectData(private val pager: IPager, val isEditable: Boolean) {

    private val rows = ArrayList<DetectRow>()
    private var isRead = false
    private var isEnd = false
    private var isDisposed = false
    private var position = 0
    private var positionTop = 0

    /** The rows read so far (the first page is read on first use); changes go to the kept list. */
    @Synchronized
    fun getRows(): MutableList<DetectRow> {
        if (!isRead) nextPage()
        return rows
    }

    @Synchronized
    fun isEmpty(): Boolean = getRows().isEmpty()

    /** Reads the next page; empty once the pager has no more rows. */
    @Synchronized
    fun nextPage(): List<DetectRow> {
        isRead = true
        if (isEnd || isDisposed) return emptyList()
        val page = ArrayList<DetectRow>()
        val count = pager.countOnPage
        while (count <= 0 || page.size < count) {
            val row = pager.next()
            if (row == null) {
                isEnd = true
                break
            }
            page.add(row)
        }
        rows.addAll(page)
        return page
    }

    /** Rows up to count, reading pages as needed. */
    @Synchronized
    protected fun readUpTo(count: Int): List<DetectRow> {
        while (getRows().size < count && !isEnd && !isDisposed) nextPage()
        return rows.take(count)
    }

    fun savePosition(listView: AbsListView) {
        position = listView.firstVisiblePosition
        positionTop = listView.getChildAt(0)?.top ?: 0
    }

    fun restorePosition(listView: AbsListView) {
        listView.setSelectionFromTop(position, positionTop)
    }

    /** Releases the pager, once. */
    @Synchronized
    fun tryDispose() {
        if (!isDisposed) {
            isDisposed = true
            pager.dispose()
        }
    }
}
