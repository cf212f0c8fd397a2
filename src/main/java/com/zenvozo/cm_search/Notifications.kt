package com.zenvozo.cm_search

import com.zenvozo.broadcast.Notification
import java.io.Serializable

/**
 * Search results for the map: shown as markers, or cleared.
 */
class Notifications {
    class ACTION_SHOW_SEARCH_FEATURES : Notification<ACTION_SHOW_SEARCH_FEATURES.Info?>() {
        // Sent in-process only, so the groups are passed as they are.
        class Info(val searchResult: List<SearchGroup>?, val query: String?) : Serializable
    }

    class ACTION_CLEAR_SEARCH_RESULTS : Notification<String?>()
}
