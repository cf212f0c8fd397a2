package com.zenvozo.cm_search

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.task.bindable.TaskBindable
import com.zenvozo.ade.core.task.bindable.TaskViews
import com.zenvozo.carrymap.controls.core.search.SearchManager
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import java.io.Serializable
import java.lang.ref.WeakReference

object Search {

//-------------------------
// UIData
//-------------------------
    /**
     * The state of one search view; the fragment keeps it across recreation.
     */
    class UIData : Serializable {
        var viewType = ViewType.closed
        var mode = SearchMode.default
        var text = ""
        // The last point applied to a coordinates input, as "x y" and as DMS text.
        var xyText: String? = null
        var dmsText: String? = null

        fun clear() {
            text = ""
            xyText = null
            dmsText = null
        }

        enum class ViewType {
            closed, suggestions, results, presented
        }

        /**
         * Chooses both the coordinate parser and the SearchManager holding saved queries.
         */
        enum class SearchMode {
            default, dms, xy;

            /** The mode the mode button switches to. */
            val next: SearchMode
                get() = values()[(ordinal + 1) % values().size]
        }
    }

//-------------------------
// SuggestionsGroup
//-------------------------
    class SuggestionsGroup(val suggestions: Array<String>, val sourceText: String?)

//-------------------------
// Output
//-------------------------
    interface IOutput {
        fun searchOutputHandleButtonMode(active: Boolean, animationInProgress: Boolean)
        fun searchOutputPresentFeature(feature: DetectRow)
        fun searchOutputPresentGeoPoint(geoPoint: GeoPoint)
    }

//-------------------------
// Builders
//-------------------------
    /**
     * Holds the interactor's accessory with one query history per search mode.
     */
    open class Builder {
        val accessory = SearchInteractor.Accessory().apply {
            defaultSearchManager = SearchManager(ADE.getContext(), UIData.SearchMode.default.name)
            dmsSearchManager = SearchManager(ADE.getContext(), UIData.SearchMode.dms.name)
            xySearchManager = SearchManager(ADE.getContext(), UIData.SearchMode.xy.name)
        }
    }

    /**
     * Builds the handler of the search bar on the map: it searches the layers of the fragment's
     * map and reports to the output.
     */
    class MapBuilder : Builder() {
        private var output: WeakReference<IOutput>? = null

        fun setOutput(output: IOutput?) {
            this.output = output?.let { WeakReference(it) }
        }

        fun createSearchFragmentHandler(fragment: SearchFragment): ISearchViewHandler {
            accessory.mapDataProvider = WeakReference(fragment)
            val binder = fragment.obtainBinder(TaskBindable())
            fragment.view?.let { binder.bind(TaskViews(it).setShow(fragment.progressLinearLayout)) }
            accessory.searchTaskBinder = binder
            val presenter = SearchPresenter()
            presenter.interactor = SearchInteractor(accessory)
            presenter.view = WeakReference(fragment)
            presenter.state.output = output
            return presenter
        }
    }
}

//-------------------------
// Layer Title
//-------------------------
val MapLayer.searchTitle: String
    get() {
        // Reads the title at access time.
        return titleObservable.currentValue
    }
