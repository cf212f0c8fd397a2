/*
 * Answers the search view's requests for one map. It turns a query into a point according to the
 * search mode, runs a layer search as a task bound to the progress views, and loads up to five
 * saved queries as suggestions on a background thread. It also announces changes to the results.
 * Starting a result search or a suggestion load first cancels the current task in `task`. The
 * accessory supplies the map data, the task binder and one query history per mode.
 */
package com.zenvozo.cm_search

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.zenvozo.ade.core.bind.Binder
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.task.Task
import com.zenvozo.ade.core.task.bindable.TaskBindable
import com.zenvozo.ade.core.task.bindable.TaskViews
import com.zenvozo.ade.core.util.SearchCoordinatesUtils
import com.zenvozo.carrymap.controls.core.search.SearchManager
import com.zenvozo.carrymap.controls.core.search.model.SearchData
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.search.Searchable
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_search.Search.SuggestionsGroup
import com.zenvozo.cm_search.Search.UIData.SearchMode

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class SearchInteractor( val accessory: Accessory )  : ISearchInteractor {

    /**
     * Read once for each search: the searchable list and spatial reference are passed to the new
     * task when it is created.
     */
    interface IMapDataProvider {
        fun getSearchMapDataProviderSearchableList(): List<Searchable>
        fun getSearchMapDataProviderSpatialReference(): SpatialReference?
    }

    /**
     * Filled in by the builder before the interactor is used. The map data provider is held
     * weakly, so once it is gone `loadResults` completes at once with an empty list.
     */
    class Accessory {
        var mapDataProvider: WeakReference<IMapDataProvider?>? = null
        var searchTaskBinder: Binder<TaskViews?>? = null
        var defaultSearchManager: SearchManager? = null
        var dmsSearchManager: SearchManager? = null
        var xySearchManager: SearchManager? = null

        /**
         * Returns null when the mode's manager was never set; saving is then skipped and
         * suggestions come back empty.
         */
        fun getSearchManager(mode: SearchMode): SearchManager? {
            return when (mode) {
                SearchMode.default -> defaultSearchManager
                SearchMode.dms -> dmsSearchManager
                SearchMode.xy -> xySearchManager
            }
        }
    }

    /**
     * Application key under which the query of the last announced results is stored.
     */
    val KEY_BUNDLE_QUERY = "Search.key_bundle_query"

    /**
     * One thread, so suggestion loads run one at a time in the order they are submitted.
     */
    val suggestionsExecutorService = Executors.newSingleThreadExecutor()
    var task: Task<*, *, *>? = null

    /**
     * Returns null when no coordinate pair is found in the query. The flag is true only when the
     * pair reads as geographic latitude and longitude.
     */
    fun defaultParse(query: String, context: Context?): Pair<GeoPoint?, Boolean>? {
        val list = SearchCoordinatesUtils.getCoord( query )
        if( list == null )
            return null

        var result : Pair<GeoPoint?, Boolean>? = null

        val wkid = CMBasic.settings.coordinatesSystem.mainWKID

        // Accepted as geographic only when the first value lies within ±90 and the second within
        // ±180. The point is then WGS84 (lon, lat) and flagged true. For example, "55.75,
        // 37.61" gives GeoPoint(37.61, 55.75).
        if( list[1]  <= 180.0 && list[1] >= -180.0 && 90.0 >= list[0] && list[0] >= -90.0 )
            result = Pair( GeoPoint(list[1], list[0], SpatialReference.wgs84()), true)

        // Otherwise the pair is read in the given order in the main coordinate system. For
        // example, "500000, 6000000" with a nonzero WKID gives GeoPoint(500000, 6000000) in that
        // system. With WKID 0 it falls back to swapped WGS84 values, flagged false.
        if( result == null ) {
            if( wkid != 0 )
                result = Pair( GeoPoint(list[0], list[1], SpatialReference(wkid)), false)
            else
                result = Pair( GeoPoint(list[1], list[0], SpatialReference.wgs84()), false)
        }

        return result
    }

    /**
     * Cancels any earlier task, then searches the provider's layers and hands the groups to
     * `completion` when the task finishes.
     */
    fun loadResults(query: String, disposeHelper: DisposeHelper, completion: ((List<SearchGroup>) -> Unit)) {
        Task.cancel(task)

        val mapDataProvider = accessory.mapDataProvider?.get()
        mapDataProvider ?: run {
            completion(listOf())
            return
        }

        // Binding to the binder's TaskBindable shows the progress view that MapBuilder attached
        // while the task runs.
        val bindable = accessory.searchTaskBinder?.bindable
        task = (bindable as? TaskBindable)
            ?.bindTask(object : SearchTask(
                                disposeHelper,
                                query,
                                mapDataProvider.getSearchMapDataProviderSearchableList(),
                                mapDataProvider.getSearchMapDataProviderSpatialReference()
                                ) {
                override fun onFinished(result: List<SearchGroup>) {
                    super.onFinished(result)
                    completion.invoke(result)
                }
            })
            ?.execute()
    }



    override fun searchInteractorSaveQuery(query: String, mode: SearchMode) {
        accessory.getSearchManager(mode)?.saveQuery(query)
    }

    override fun searchInteractorGetCoordinates(query: String, mode: SearchMode, context: Context?): GeoPoint? {
        return when (mode) {
            SearchMode.default ->
                defaultParse( query, context)?.first

            // Returns null when the DMS text does not parse; otherwise longitude becomes x and
            // latitude y in WGS84.
            SearchMode.dms  ->  {
                val dms = DMS.Location.create(query)
                dms ?: return null
                GeoPoint(dms.longitude.toDouble(), dms.latitude.toDouble(),SpatialReference.wgs84() )
            }

            SearchMode.xy ->  {
                val xy = XY.Location.create(query)

                val x = xy.x?.value?.number
                val y = xy.y?.value?.number

                var geoPoint: GeoPoint? = null

                // For example, x=37.61, y=55.75 gives "55.75, 37.61", which is geographic, so the
                // point is (37.61, 55.75). With x=500000, y=6000000 that reading fails the ranges,
                // and "500000, 6000000" goes through the projected branch.
                if (x != null && y != null){
                    //первый вариант "y,x"
                    val pair = defaultParse("$y, $x", context)
                    geoPoint = if (pair != null && pair.second) {
                        pair.first
                    } else {
                        //второй вариант "x,y"
                        defaultParse("$x, $y", context)?.first
                    }
                }

                geoPoint
            }
        }
    }

    override fun searchInteractorLoadResults(query: String, disposeHelper: DisposeHelper, completion: ((List<SearchGroup>) -> Unit)) {
        loadResults(query, disposeHelper, completion)
    }

    /**
     * The query is kept as the group's source text, and the completion is posted to the main
     * looper.
     */
    override fun searchInteractorLoadSuggestions(query: String, mode: SearchMode, completion: ((SuggestionsGroup) -> Unit)) {

        Task.cancel(task)

        suggestionsExecutorService.submit {
            val suggestions = accessory.getSearchManager(mode)?.loadQueries(query)?.take(5)?.toTypedArray() ?: arrayOf()
            val suggesionGroup = SuggestionsGroup(suggestions, query)

            Handler(Looper.getMainLooper()).post {
                completion.invoke(suggesionGroup)
            }
        }
    }

    /**
     * Non-null data broadcasts the groups with their query; null broadcasts a clear. Both parts
     * are stored in the application, as null when data is null.
     */
    override fun searchInteractorPostNotificationResultsDidChange(data: Pair<List<SearchGroup>, String?>?) {
        if (data != null)
            Notifications.ACTION_SHOW_SEARCH_FEATURES()
                        .send( Notifications.ACTION_SHOW_SEARCH_FEATURES.Info( data.first, data.second) )
        else
            Notifications.ACTION_CLEAR_SEARCH_RESULTS().send("")

        (SDK.getContext() as? CMBasic.Application<*, *>)?.putObject(SearchData.KEY_APPLICATION, data?.first)

        (SDK.getContext() as? CMBasic.Application<*, *>)?.putObject(KEY_BUNDLE_QUERY, data?.second)
    }

}
