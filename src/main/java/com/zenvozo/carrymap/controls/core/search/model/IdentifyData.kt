/*
 * Gathers identify results into one list of found rows, with the map point they belong to.
 * ResultsPager chains one inner pager per result and drains them in order, so DetectData reads
 * rows from every layer as one stream. The constructor is private, so create is the only way to
 * build one.
 */
package com.zenvozo.carrymap.controls.core.search.model

import com.zenvozo.carrymap.sdk.detected.DetectResult
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.detected.IPager
import com.zenvozo.carrymap.sdk.detected.Pager
import com.zenvozo.carrymap.sdk.geometry.GeoPoint

/**
 * The features found at a point of the map, from every layer that was asked, one layer after
 * another.
 */
class IdentifyData private constructor(val geoPoint: GeoPoint, pager: IPager, isEditable: Boolean) :
    DetectData(pager, isEditable) {

    /** Reads the results in turn. */
    private class ResultsPager(results: List<DetectResult>) : IPager {
        private val pagers = results.map { Pager(it, PAGE_SIZE) }
        private var index = 0

        /**
         * A pager that returns null is passed over for good. For example, with results of 2 and 0
         * rows, the third call runs past both pagers and returns null.
         */
        override fun next(): DetectRow? {
            while (index < pagers.size) {
                pagers[index].next()?.let { return it }
                index++
            }
            return null
        }

        /**
         * Stops at PAGE_SIZE rows, or earlier once every inner pager is empty.
         */
        override fun nextPage(): List<DetectRow> {
            val page = ArrayList<DetectRow>()
            while (page.size < PAGE_SIZE) page.add(next() ?: break)
            return page
        }

        /**
         * DetectData.nextPage uses this to cut its pages at 20 rows.
         */
        override fun getCountOnPage(): Int = PAGE_SIZE

        override fun dispose() {
            pagers.forEach { it.dispose() }
        }
    }

    companion object {
        private const val PAGE_SIZE = 20

        @JvmStatic
        fun create(point: GeoPoint, results: List<DetectResult>, isEditable: Boolean): IdentifyData =
            IdentifyData(point, ResultsPager(results), isEditable)
    }
}
