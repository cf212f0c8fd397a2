/*
 * Presenter for a search screen that turns search-bar and search-view events into view-type
 * switches, suggestion and result loads, and calls on the search output. It holds the view and the
 * output only through weak references, so every call on them is skipped once they are cleared.
 * Typing leads to loadSuggestions. Entering text or picking a suggestion leads to loadResults,
 * which first tries to read the query as coordinates and asks the interactor for text results only
 * when that fails. Every view-type change goes through applyViewType, which also sets keyboard
 * visibility from the chosen adapter.
 */
package com.zenvozo.cm_search

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_coordinates.CoordinateTypeManager
import java.lang.ref.WeakReference

internal open class SearchPresenter: ISearchViewHandler, SearchBar.ISearchBarViewListener {

    var view: WeakReference<ISearchView>? = null
    var interactor: ISearchInteractor? = null

    val state = State()
    val adapters = AdaptersSet()
    /**
     * Evaluated on each access; with no view it returns a new default UIData every time, so writes
     * such as uiData.text = text are lost.
     */
    val uiData: Search.UIData get() = view?.get()?.searchViewData ?: Search.UIData()

    /**
     * One adapter instance per view type, so settings stored on an adapter (for example
     * suggestions.showKeyboard) persist between calls to getAdapter.
     */
    class AdaptersSet {
        val closed = ViewTypeAdapter.CLOSED()
        val suggestions = ViewTypeAdapter.SUGGESTIONS()
        val results = ViewTypeAdapter.RESULTS()
        val presented = ViewTypeAdapter.PRESENTED()
        val all: List<ViewTypeAdapter> get() = listOf(closed, suggestions, results, presented)

        fun getAdapter(viewType: Search.UIData.ViewType) = when (viewType) {
            Search.UIData.ViewType.closed -> closed
            Search.UIData.ViewType.results -> results
            Search.UIData.ViewType.presented -> presented
            Search.UIData.ViewType.suggestions -> suggestions
        }
    }

    /**
     * hideKeyboard forces the keyboard hidden once the type is applied. keyboardTypes lists the
     * view types, as reported by the view's callback, at which the keyboard is shown. CLOSED and
     * PRESENTED hide it; RESULTS and SUGGESTIONS leave it alone.
     */
    sealed class ViewTypeAdapter(val type: Search.UIData.ViewType,
                                 var hideKeyboard: Boolean,
                                 var keyboardTypes: Set<Search.UIData.ViewType> = setOf(Search.UIData.ViewType.suggestions)) {
        class CLOSED(): ViewTypeAdapter(Search.UIData.ViewType.closed, true)
        class PRESENTED(): ViewTypeAdapter(Search.UIData.ViewType.presented, true)
        class RESULTS(): ViewTypeAdapter(Search.UIData.ViewType.results, false)
        /**
         * Called by loadSuggestions with the previous and new text while suggestions are already
         * shown; true reshows the keyboard, and null never does.
         */
        class SUGGESTIONS(var showKeyboard: ((from: String, to: String) -> Boolean)? = null): ViewTypeAdapter(type = Search.UIData.ViewType.suggestions, hideKeyboard =  false)
    }

    class State {
        var output: WeakReference<Search.IOutput>? = null
    }

    // ---------------------------

    fun applyViewType(adapter: ViewTypeAdapter, instantly: Boolean = false) {
        // The show happens only inside the view's callback, while the hide below runs as soon as
        // the apply call returns.
        view?.get()?.apply {
            searchViewApplyViewType(viewType = adapter.type, instantly) {
                if (adapter.keyboardTypes.contains(it)) {
                    searchViewSetKeyboardHidden(hidden = false)
                }
            }
            if (adapter.hideKeyboard) {
                searchViewSetKeyboardHidden(hidden = true)
            }
        }
    }

    // Adapter applied after a coordinate query; subclasses may pick another one
    open fun getViewTypeForPointResult(successful: Boolean): ViewTypeAdapter = adapters.presented

    /**
     * Coordinates take priority: the text search runs only when the interactor cannot turn the
     * query into a point.
     */
    private fun loadResults(query: String, nextAdapter: ViewTypeAdapter, instantly: Boolean = false) {
        if (query.isEmpty()) return
        view?.get()?.apply {
            if (uiData.text != query) {
                searchViewApplyText(text = query)
            }
            // The keyboard is hidden even when the method later returns for lack of an activity
            // helper.
            searchViewSetKeyboardHidden(hidden = true)

            val fragment = searchViewFragment
            // Returning here skips saving the query as well as the search.
            val context = fragment.activityDisposeHelper ?: return
            // The query is saved before parsing, so it is stored whether it turns out to be
            // coordinates or text.
            interactor?.searchInteractorSaveQuery(query, uiData.mode)
            val point = interactor?.searchInteractorGetCoordinates(query, uiData.mode, fragment.context)
            // Computed before branching because the failed-parse branch also uses it, with false.
            val pointAdapter = getViewTypeForPointResult(point != null)
            if (point != null) {
                // Besides logging, the dms and xy modes switch the shared CoordinateTypeManager
                // format; default mode leaves it unchanged.
                when (uiData.mode) {
                    Search.UIData.SearchMode.default -> fragment.logEvent("search_coordinates")
                    Search.UIData.SearchMode.dms -> {
                        CoordinateTypeManager.coordinateType = CoordinateTypeManager.CoordinateType.DMS
                        fragment.logEvent("search_coordinates_DMS")
                    }
                    Search.UIData.SearchMode.xy -> {
                        CoordinateTypeManager.coordinateType = CoordinateTypeManager.CoordinateType.DD
                        fragment.logEvent("search_coordinates_DD")
                    }
                }
                // The view type is applied before the output receives the point.
                applyViewType(pointAdapter)
                state.output?.get()?.apply { searchOutputPresentGeoPoint(point) }
            } else {
                fragment.logEvent("search_text")
                when (uiData.mode) {
                    Search.UIData.SearchMode.default -> {
                        applyViewType(nextAdapter, instantly)
                        // The callback looks up the view again, so if the view is gone by then
                        // only the notification is posted.
                        interactor?.searchInteractorLoadResults(query, context) { list ->
                            view?.get()?.apply { searchViewApplyResult(list, query) }
                            interactor?.searchInteractorPostNotificationResultsDidChange(Pair(list, query))
                        }
                    }
                    // In coordinate modes a failed parse shows an error and falls back to
                    // getViewTypeForPointResult(false) instead of a text search.
                    Search.UIData.SearchMode.dms,
                    Search.UIData.SearchMode.xy -> {
                        val message = ADE.getString(R.string.search_parse_coords_failed)
                        searchViewPresentErrorMessage(message)
                        applyViewType(pointAdapter)
                    }
                }
            }
        }
    }

    private fun loadSuggestions(text: String, instantly: Boolean, showKeyboard: Boolean = true) {
        val oldText = uiData.text
        // The text is stored first so that the stale-response check below compares against it.
        uiData.text = text
        val adapter = adapters.suggestions
        // When suggestions are already on screen and no instant switch is asked for, the view type
        // is not reapplied; only the keyboard may be reshown.
        if (uiData.viewType == Search.UIData.ViewType.suggestions && !instantly) {
            if (showKeyboard && adapter.showKeyboard != null && adapter.showKeyboard!!(oldText, text)) {
                view?.get()?.searchViewSetKeyboardHidden(false)
            }
        } else {
            applyViewType(adapter, instantly)
        }
        interactor?.searchInteractorLoadSuggestions(text, uiData.mode) { it ->
            if (uiData.viewType != Search.UIData.ViewType.suggestions) return@searchInteractorLoadSuggestions
            if (uiData.text != it.sourceText) return@searchInteractorLoadSuggestions
            view?.get()?.apply {
                searchViewApplySuggestions(data = it)
                interactor?.searchInteractorPostNotificationResultsDidChange(null)
            }
        }
    }

    /**
     * Clears the stored state and the text field, closes the search, then reports the end of the
     * search for app review only if an activity is available.
     */
    private fun presentClose() {
        uiData.clear()
        view?.get()?.searchViewClearText()
        applyViewType(adapters.closed)
        AppReview.onEndSearchEvent(activity = view?.get()?.searchViewFragment?.castActivity ?: return)
    }

    // ****************************
    // Search view handler
    // ****************************

    override fun searchViewDidLoad() {
        // Restores the stored state after the view loads: text, then the view type applied
        // instantly, then the matching content reloads. An empty stored text makes loadResults
        // return early.
        view?.get()?.apply {
            val viewType = uiData.viewType
            if (uiData.text.isNotEmpty()) {
                searchViewApplyText(text = uiData.text)
            }

            applyViewType(adapters.getAdapter(viewType), true)
            when (viewType) {
                Search.UIData.ViewType.closed -> {}
                Search.UIData.ViewType.suggestions -> loadSuggestions(text = uiData.text, instantly = true)
                Search.UIData.ViewType.results -> loadResults(query = uiData.text, nextAdapter = adapters.results, instantly = true)
                Search.UIData.ViewType.presented -> loadResults(query = uiData.text, nextAdapter = adapters.presented, instantly = true)
            }
        }
    }

    /**
     * Back acts only while suggestions are shown: empty text closes the search, otherwise the
     * presented state is shown.
     */
    override fun searchViewBackDidTap() {
        if (view?.get() == null) return
        when (uiData.viewType) {
            Search.UIData.ViewType.closed -> {}
            Search.UIData.ViewType.results -> {}
            Search.UIData.ViewType.presented -> {}
            Search.UIData.ViewType.suggestions ->
                if (uiData.text.isEmpty()) {
                    presentClose()
                } else {
                    applyViewType(adapters.presented)
                }
        }
    }

    override fun searchViewDidScroll() {
        val view = view?.get() ?: return
        view.searchViewSetKeyboardHidden(hidden = true)
    }

    /**
     * The feature reaches the output before the view switches to presented.
     */
    override fun searcViewDidSelectResultFeature(feature: DetectRow) {
        state.output?.get()?.apply { searchOutputPresentFeature(feature) }
        applyViewType(adapters.presented)
    }

    override fun searcViewDidSelectSuggestion(suggestion: String) {
        loadResults(suggestion, adapters.results)
    }

    /**
     * The start and finish handlers differ only in animationInProgress, true here and false when
     * finished.
     */
    override fun searchViewDidStartToSet(buttonModeEnabled: Boolean) {
        state.output?.get()?.apply { searchOutputHandleButtonMode(active = buttonModeEnabled, animationInProgress = true) }
    }

    override fun searchViewDidFinishToSet(buttonModeEnabled: Boolean) {
        state.output?.get()?.apply { searchOutputHandleButtonMode(active = buttonModeEnabled, animationInProgress = false) }
    }

    // ****************************
    // Search bar handler
    // ****************************

    override fun searchBarViewDidChange(text: CharSequence, showKeyboard: Boolean) {
        // Text equal to the stored text does not trigger a new suggestion load.
        if (uiData.text != text.toString()) {
            loadSuggestions(text.toString(), instantly = false, showKeyboard = showKeyboard)
        }
    }

    override fun searchBarViewDidEnter(text: CharSequence) {
        loadResults(text.toString(), adapters.results)
    }

    /**
     * Existing results are reshown on focus; without results, suggestions load for the stored
     * text.
     */
    override fun searchBarViewDidBecomeFocused() {
        val view = view?.get() ?: return
        if (view.searchViewHasResults) {
            if (uiData.viewType != Search.UIData.ViewType.results) {
                applyViewType(adapters.results)
            }
        } else {
            loadSuggestions(uiData.text, false)
        }
    }

    /**
     * Switches to the next search mode, reapplies the current view type, rewrites the text and
     * reloads suggestions in the new mode.
     */
    override fun searchBarViewModeButtonDidClick() {
        uiData.mode = uiData.mode.next
        view?.get()?.apply {
            val adapter = adapters.getAdapter(uiData.viewType)
            applyViewType(adapter)
            searchViewApplyText(text = uiData.text)
            loadSuggestions(uiData.text, false)
        }
    }

    /**
     * Empty text closes the whole search; otherwise only the text field is cleared and suggestions
     * are shown.
     */
    override fun searchBarViewCloseDidTap() {
        view?.get()?.apply {
            if (uiData.text.isEmpty()) {
                presentClose()
            } else {
                searchViewClearText()
                applyViewType(adapters.suggestions)
            }
        }
    }

    /**
     * From closed this reopens suggestions for the stored text, and from results it returns to
     * presented; the other states ignore the tap.
     */
    override fun searchBarViewLeftButtonDidTap() {
        when (uiData.viewType) {
            Search.UIData.ViewType.closed -> loadSuggestions(uiData.text, false)
            Search.UIData.ViewType.suggestions -> {}
            Search.UIData.ViewType.results -> applyViewType(adapters.presented)
            Search.UIData.ViewType.presented -> {}
        }
    }
}
