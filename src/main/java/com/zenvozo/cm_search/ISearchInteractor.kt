/*
 * Declares the search work a presenter hands off: saving a query for a mode, reading a query as a
 * point, loading results and suggestions through callbacks, and announcing changed results.
 */
package com.zenvozo.cm_search

import android.content.Context
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_search.Search.SuggestionsGroup
import com.zenvozo.cm_search.Search.UIData.SearchMode

interface ISearchInteractor {
    fun searchInteractorSaveQuery(query: String, mode: SearchMode)
    fun searchInteractorGetCoordinates(query: String, mode: SearchMode, context: Context?): GeoPoint?
    fun searchInteractorLoadResults(query: String, disposeHelper: DisposeHelper, completion: ((List<SearchGroup>) -> Unit))
    fun searchInteractorLoadSuggestions(query: String, mode: SearchMode, completion: ((SuggestionsGroup) -> Unit))
    fun searchInteractorPostNotificationResultsDidChange(data: Pair<List<SearchGroup>, String?>?)
}
