package com.zenvozo.carrymap.controls.core.search.model

import com.zenvozo.carrymap.sdk.detected.DetectResult
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.detected.Pager

/**
 * The features a search query found in one searchable source.
 */
class SearchData(val query: String, val detectResult: DetectResult, isEditable: Boolean) :
    DetectData(Pager(detectResult, PAGE_SIZE), isEditable) {

    /** The rows read so far. */
    val detectRows: List<DetectRow>
        get() = getRows()

    /** The first count rows, fewer when the result has fewer. */
    fun getFirst(count: Int): List<DetectRow> = readUpTo(count)

    companion object {
        /** Where the last search result is kept in the application's objects. */
        const val KEY_APPLICATION = "SearchData.KEY_APPLICATION"
        private const val PAGE_SIZE = 20
    }
}
