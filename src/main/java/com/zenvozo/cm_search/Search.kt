package com.zenvozo.cm_search

import com.zenvozo.carrymap.sdk.map.layer.MapLayer

object Search {

//-------------------------
// UIData
//-------------------------
    object UIData {
        /**
         * Chooses both the coordinate parser and the SearchManager holding saved queries.
         */
        enum class SearchMode {
            default, dms, xy;
        }
    }

//-------------------------
// SuggestionsGroup
//-------------------------
    class SuggestionsGroup(val items: Array<String?>, val query: String?)
}

//-------------------------
// Layer Title
//-------------------------
val MapLayer.searchTitle: String
    get() {
        // Reads the title at access time.
        return titleObservable.currentValue
    }
