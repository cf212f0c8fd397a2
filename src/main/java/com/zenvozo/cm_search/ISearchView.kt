/*
 * The screen side of search exposes its fragment, UI data and whether results are shown. It takes
 * results, suggestions, text, view type, error messages and keyboard state to display.
 */
package com.zenvozo.cm_search

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment

interface ISearchView {
    val searchViewFragment: BasicFragment<BasicActivity<*>>
    val searchViewData: Search.UIData
    val searchViewHasResults: Boolean

    /** Only a coordinates input shows a point. */
    fun searchViewApplyGeoPoint(point: GeoPoint) {}
    fun searchViewApplyResult(result: List<SearchGroup>, query: String)
    fun searchViewApplySuggestions(data: Search.SuggestionsGroup)
    fun searchViewApplyText(text: String)
    /**
     * animationFinish may be null when the caller needs no notice that the switch has ended.
     */
    fun searchViewApplyViewType(viewType: Search.UIData.ViewType, instantly: Boolean, animationFinish: ((Search.UIData.ViewType) -> Unit)?)
    fun searchViewClearText()
    fun searchViewPresentErrorMessage(errorMessage: String)
    fun searchViewSetKeyboardHidden(hidden: Boolean)
}
