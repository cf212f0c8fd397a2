/*
 * Shows a search bar over a map with an expandable list below it, and moves between the closed,
 * suggestions, results and presented view types by resizing a frame and the list margins, either
 * at once or with animation. The handler is built in onPostFindViews. Child clicks, scrolls, back
 * taps and a map layer finishing loading are passed to it, and it calls the ISearchView methods
 * here to apply view types, suggestions, results, text and keyboard state. uiData holds the shared
 * state: it is written to and read back from the Bundle, and the animation completions read its
 * viewType, so the point at which that field is assigned matters. Result lists page themselves:
 * the endless scroll listener loads the next page of a single result group on a background Task
 * and appends it. The fragment also gives the search interactor the map's searchable layers and
 * its spatial reference.
 */
package com.zenvozo.cm_search

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.AbsListView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.task.Task
import com.zenvozo.ade.core.util.ui.UiUtils
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.ade.ui.view.list.vertical.listeners.EndlessScrollListener
import com.zenvozo.carrymap.controls.DEImageSource
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.search.SearchResult
import com.zenvozo.carrymap.sdk.search.Searchable
import com.zenvozo.carrymap.sdk.util.FindViewDirection
import com.zenvozo.carrymap.sdk.util.SDKUtils
import com.zenvozo.carrymap.sdk.util.findView
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleLayerListener
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_icons.IconSize
import com.zenvozo.cm_objects.ObjectsActivity

import java.lang.ref.WeakReference

import kotlin.math.ceil

@Layout(layoutName = "frg_search")
open class SearchFragment : BasicFragment<BasicActivity<*>>(), ISearchView, SearchInteractor.IMapDataProvider {

    val TAG: String = SearchFragment::class.java.name

    var searchBar: SearchBar? = null
    var listParent: RelativeLayout? = null
    var listView: ExpandableListView? = null
    var nothingFound: RelativeLayout? = null
    var progressLinearLayout: LinearLayout? = null
    var tool_bar: Toolbar? = null
    var frameLayout: View? = null
    /**
     * Holds either a SearchAdapter (results) or a SearchSuggestionsAdapter. Child clicks, paging,
     * searchViewHasResults and searchViewClearText all check which one it is before acting.
     */
    var contentAdapter: ExpandableListAdapter? = null
    /**
     * Keeps the current view type and mode. It is saved under KEY_uiData and replaced on restore
     * only when the stored entry is a Search.UIData.
     */
    var uiData: Search.UIData = Search.UIData()
    /**
     * Stays null until onPostFindViews, so every callback before that point reaches nothing,
     * because all calls go through ?.
     */
    var handler: ISearchViewHandler? = null

    val KEY_uiData: String = "SearchFragment.uiData"

    /**
     * Builds a fresh Rect from the companion on every read, so callers always get the current
     * pixel conversion.
     */
    val minSize: Rect
        get() = Companion.minSize

    /**
     * Display width in pixels, used as the open width of the frame animation. It falls back to 0
     * when there is no activity, window manager or display.
     */
    val parentWidth: Int
        get() {
            val activity: BasicActivity<*>? = this.castActivity
            if (activity != null) {
                val wm: WindowManager? = activity.getWindowManager()
                if (wm != null) {
                    val display: Display? = wm.defaultDisplay
                    if (display != null) {
                        return display.width
                    }
                }
            }
            return 0
        }

    /**
     * Searches down from the activity's decor view for the first MapView on every access. It
     * returns null when the fragment is not attached to an activity with a window.
     */
    val mapView: MapView?
        get() {
            val activity: BasicActivity<*>? = this.castActivity
            if (activity != null) {
                val window: Window? = activity.window
                if (window != null) {
                    val decorView: View? = window.decorView
                    if (decorView != null) {
                        return decorView.findView(MapView::class.java, FindViewDirection.DOWN)
                    }
                }
            }
            return null
        }

    /**
     * Unregisters itself on its first onLoaded call, whether or not loading succeeded, so
     * searchViewDidLoad fires once for each registration.
     */
    private val layerListener = object : SimpleLayerListener() {
        override fun onLoaded(mapView: MapView?, layer: MapLayer?, isSuccessfully: Boolean) {
            mapView?.removeLayerListener(this)
            handler?.searchViewDidLoad()
        }
    }

    /**
     * Open so subclasses can supply their own handler. The activity is passed as the output only
     * when it implements Search.IOutput, otherwise as null.
     */
    open fun createHandler(): ISearchViewHandler {
        val mapBuilder = Search.MapBuilder()
        val activity: BasicActivity<*>? = this.castActivity
        mapBuilder.setOutput((activity as? Search.IOutput))
        return mapBuilder.createSearchFragmentHandler(this)
    }

    override fun searchViewApplyGeoPoint(point: GeoPoint) {
        // Runs the interface's default body explicitly.
        super<ISearchView>.searchViewApplyGeoPoint(point)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start has no Bundle and returns early, which keeps the default UIData. A missing
        // or wrong-typed entry also leaves the current value in place.
        val ui: Search.UIData? = if (savedInstanceState != null) {
            savedInstanceState.getSerializable(KEY_uiData) as? Search.UIData
        } else {
            return
        }
        if (ui != null) {
            this.uiData = ui
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Reads the same key a second time, so the value restored here replaces any value set in
        // onCreate.
        val ui: Search.UIData? = if (savedInstanceState != null) {
            savedInstanceState.getSerializable(KEY_uiData) as? Search.UIData
        } else {
            return
        }
        if (ui != null) {
            this.uiData = ui
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after the superclass saves its own state. Search.UIData must be Serializable for
        // this call to compile.
        outState.putSerializable(KEY_uiData, this.uiData)
    }

    override fun onFindViews() {
        super.onFindViews()

        val toolbar: View? = this.findViewById(R.id.tool_bar)
        // Each view is kept only if it has the expected type, otherwise its field is left null and
        // later calls on it do nothing.
        this.tool_bar = if ((toolbar is Toolbar)) toolbar as Toolbar? else null
        this.tool_bar?.apply {
            // The toolbar height is forced to the companion's minSize height. A toolbar that has
            // no layout params yet throws here.
            val lp: ViewGroup.LayoutParams = layoutParams
                    ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
            lp.height = this@SearchFragment.minSize.height()
            layoutParams = lp
        }

        val searchBar: View? = this.findViewById(R.id.frg_search_input_view)
        this.searchBar = if ((searchBar is SearchBar)) searchBar as SearchBar? else null

        val searchListParent: View? = this.findViewById(R.id.frg_search_list_parent)
        this.listParent = if ((searchListParent is RelativeLayout)) searchListParent as RelativeLayout? else null

        val searchListView: View? = this.findViewById(R.id.frg_search_result_expandable_list_view)
        this.listView = if ((searchListView is ExpandableListView)) searchListView as ExpandableListView? else null

        val searchNothingFound: View? = this.findViewById(R.id.frg_search_nothing_found)
        this.nothingFound = if ((searchNothingFound is RelativeLayout)) searchNothingFound as RelativeLayout? else null

        val linProgress: View? = this.findViewById(R.id.frg_search_lin_progress)
        this.progressLinearLayout = if ((linProgress is LinearLayout)) linProgress as LinearLayout? else null
    }

    override fun onPostFindViews(savedInstanceState: Bundle?) {
        super.onPostFindViews(savedInstanceState)
        this.listView?.setDivider(null)
        // The toolbar stays hidden until setupLayout makes it visible after the first view type is
        // applied.
        this.tool_bar?.visibility = View.GONE

        // The handler is created only after the views are found. The search bar then gets it only
        // through a WeakReference, while the fragment's field keeps a strong reference.
        this.handler = this.createHandler()

        this.searchBar?.setListener(WeakReference<ISearchViewHandler>(this.handler))
    }

    override fun onResume() {
        super.onResume()
        // Search bar listeners are attached again on every resume.
        this.searchBar?.onSetListeners()
    }


    override fun onSetListeners() {
        super.onSetListeners()
        this.listView?.setOnScrollListener(this._scrollListener)
        // Returning true consumes group clicks, so the user cannot collapse a group that was
        // expanded in code.
        this.listView?.setOnGroupClickListener { parent, v, groupPosition, id ->
            return@setOnGroupClickListener true
        }
        this.listView?.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
            val adapter: SearchAdapter? = this.contentAdapter as? SearchAdapter
            if (adapter != null) {
                val result: DetectRow? = adapter.getChild(groupPosition, childPosition)
                this.handler?.searcViewDidSelectResultFeature(result!!)
                return@setOnChildClickListener true
            }
            // Otherwise the child is treated as a suggestion string. A missing adapter or a
            // non-String child is sent as an empty suggestion.
            var suggestion: String? = if (this.contentAdapter != null) this.contentAdapter!!.getChild(groupPosition, childPosition) as? String else null
            if (suggestion == null) {
                suggestion = ""
            }
            this.handler?.searcViewDidSelectSuggestion(suggestion)
            true
        }

        this.frameLayout?.setOnClickListener {
            // A tap on the frame area counts as a back action.
            this.handler?.searchViewBackDidTap()
        }

        // Added each time listeners are set. The listener removes itself once a layer has loaded.
        this.mapView?.addLayerListener(this.layerListener)
    }

    /**
     * Drives result paging. It is reset by searchViewApplyResult so page counting starts over for
     * every new result set.
     */
    private var _scrollListener = object : EndlessScrollListener() {
        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)
            this@SearchFragment.handler?.searchViewDidScroll()
        }

        override fun onLoad(page: Int) {
            val adapter: SearchAdapter = (this@SearchFragment.contentAdapter as? SearchAdapter) ?: return
            // Pages only when exactly one group is shown. With several groups, more items are
            // reached through the show-more listener instead.
            if (adapter.getGroupCount() != 1) {
                return
            }
            val group = adapter.getGroup(0)
            // nextPage runs off the main thread, and onFinished then appends the rows. An empty
            // page changes nothing, so the list stays as it was.
            val task: Task<Void, Void, List<DetectRow>> = object : Task<Void, Void, List<DetectRow>>(this@SearchFragment.getDisposeHelper()) {
                override fun onBackground(vararg params: Void?): List<DetectRow> {
                    return group.searchData.nextPage()
                }

                override fun onFinished(result: List<DetectRow>) {
                    if (result.isEmpty()) {
                        return
                    }
                    group.addAll(result)
                    // The adapter must be told about the new rows before the list view redraws
                    // them.
                    adapter.notifyDataSetChanged()
                    var listView = this@SearchFragment.listView
                    if (listView != null) {
                        listView.invalidateViews()
                    }
                }
            }
            task.execute()
        }
    }

    enum class ListBackgroundType {
        SUGGESTIONS,
        HIDDEN,
        RESULTS
    }

    private fun setListBackground(backgroundType: ListBackgroundType) {
        // White with alpha 191 of 255, about 75% opaque, shared by the suggestions and results
        // backgrounds.
        val bgColor: Int = Color.argb(191, 255, 255, 255)

        when (backgroundType) {
            ListBackgroundType.HIDDEN ->
                this.listView?.background = null
            ListBackgroundType.SUGGESTIONS -> {
                val shadowColor: Int = Color.argb(80, 0, 0, 0)
                // The elevation is used both as the shadow size and, truncated to an Int, as the
                // next argument. Without a context it falls back to 0.
                val shadowElevation: Float = context?.resources?.getDimension(R.dimen.shadow_elevation) ?: 0f
                val listView: ExpandableListView = this.listView ?: return
                listView.background = UiUtils.generateBackgroundWithShadow(
                    listView,
                    bgColor,
                    shadowElevation,
                    shadowColor,
                    shadowElevation.toInt(),
                    80
                )
            }
            ListBackgroundType.RESULTS ->
                this.listView?.setBackgroundColor(bgColor)
        }
    }

    /**
     * Moves the list parent's left and right margins together from start to end over 500 ms. With
     * start 0 and end 64 dp, an interpolated time of 0.5 gives 32 dp on each side.
     */
    private fun animateList(startMargin: Int, endMargin: Int) {
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                val f = startMargin + (endMargin - startMargin) * interpolatedTime
                val lp: RelativeLayout.LayoutParams? = this@SearchFragment.listParent?.layoutParams as? RelativeLayout.LayoutParams
                lp?.leftMargin = f.toInt()
                lp?.rightMargin = f.toInt()
                // Setting the params again is what makes the new margins take effect in the
                // layout.
                this@SearchFragment.listParent?.setLayoutParams(lp)
            }
        }

        animation.duration = 500
        this.listParent?.startAnimation(animation)
    }

    /**
     * A shrinking width counts as closing, for example going from 1080 px to 60 px. The handler is
     * told before and after, and in instant mode completion runs synchronously between those two
     * calls.
     */
    private fun animate(startWidth: Int, endWidth: Int, instantly: Boolean, completion: () -> Unit) {
        val closing: Boolean = endWidth < startWidth
        this.handler?.searchViewDidStartToSet(closing)

        if (instantly) {
            completion.invoke()
            this.handler?.searchViewDidFinishToSet(closing)
            return
        }

        val animator: ValueAnimator = ValueAnimator.ofInt(startWidth, endWidth)
        // Each frame writes the animated Int straight into the frame's layout width.
        animator.addUpdateListener { it ->
            val lp: ViewGroup.LayoutParams? = this@SearchFragment.frameLayout?.layoutParams
            lp?.width = it.animatedValue as Int
            this@SearchFragment.frameLayout?.layoutParams = lp
        }

        animator.addListener(object : Animator.AnimatorListener {
            // Both end overloads run the same completion and finish callback, so whichever one the
            // platform calls, they run once. Cancel and repeat do nothing here.
            override fun onAnimationEnd(animator: Animator, isReverse: Boolean) {
                completion.invoke()
                this@SearchFragment.handler?.searchViewDidFinishToSet(closing)
            }

            override fun onAnimationEnd(animator: Animator) {
                completion.invoke()
                this@SearchFragment.handler?.searchViewDidFinishToSet(closing)
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator, isReverse: Boolean) {
            }

        })
        animator.duration = 500
        animator.start()
    }

    /**
     * Sets the frame's final size for a view type after any width animation. Closed uses the
     * minSize right and bottom edges, suggestions and results fill the parent, and presented keeps
     * the full width with minSize.bottom as its height.
     */
    private fun setupLayout(viewType: Search.UIData.ViewType) {
        this.searchBar?.setupVisibility(viewType)
        when (viewType) {
            Search.UIData.ViewType.closed -> {
                val size = this.minSize
                val lp: ViewGroup.LayoutParams? = this.frameLayout?.layoutParams
                lp?.width = size.right
                lp?.height = size.bottom
                // The same params object is assigned back so the view lays itself out again with
                // the changed size.
                this.frameLayout?.layoutParams = this.frameLayout?.layoutParams
                this.listParent?.visibility = View.GONE
            }
            Search.UIData.ViewType.suggestions -> {
                val lp: ViewGroup.LayoutParams? = this.frameLayout?.layoutParams
                lp?.width = MATCH_PARENT
                lp?.height = MATCH_PARENT
                this.frameLayout?.layoutParams = this.frameLayout?.layoutParams
            }
            Search.UIData.ViewType.results -> {
                val lp: ViewGroup.LayoutParams? = this.frameLayout?.layoutParams
                lp?.width = MATCH_PARENT
                lp?.height = MATCH_PARENT
                this.frameLayout?.layoutParams = this.frameLayout?.layoutParams
                this.listParent?.visibility = View.VISIBLE
            }
            Search.UIData.ViewType.presented -> {
                val size: Rect = this.minSize
                this.frameLayout?.layoutParams?.width = MATCH_PARENT
                val lp: ViewGroup.LayoutParams? = this.frameLayout?.layoutParams
                lp?.height = size.bottom
                this.frameLayout?.layoutParams = this.frameLayout?.layoutParams
                this.listParent?.visibility = View.GONE
            }
        }
        // The toolbar is always made visible here, undoing the GONE set in onPostFindViews.
        tool_bar?.visibility = View.VISIBLE
    }

    /**
     * Returns null when there is no map or when reading the map state throws.
     */
    override fun getSearchMapDataProviderSpatialReference(): SpatialReference? {
        try {
            return this.mapView?.mapState?.spatialReference
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Returns loaded layers that have a renderer and implement Searchable, keeping the map's
     * descending priority order. Without a map view the list is empty.
     */
    override fun getSearchMapDataProviderSearchableList(): List<Searchable> {
        val mapView: MapView? = this.mapView
        mapView ?: return emptyList()
        return mapView.getLayers(MapView.LayerPriorityOrder.DESC)
            .filter { layer: MapLayer -> layer.isLoad && layer.mapRenderer != null }
            .map { it as? Searchable }
            .mapNotNull { it }
    }

    override val searchViewFragment: BasicFragment<BasicActivity<*>> get() {
        return this
    }

    override val searchViewData: Search.UIData get() {
        return this.uiData
    }

    /**
     * True only while a results adapter is current and the nothing-found panel is not visible. A
     * null panel counts as not visible.
     */
    override val searchViewHasResults: Boolean get() {
        return this.contentAdapter is SearchAdapter && this.nothingFound?.visibility != View.VISIBLE
    }

    private fun setKeyboardHidden(hidden: Boolean) {
        // The fragment must be attached to a BasicActivity for this cast to succeed.
        val keyboardUtils = (this.castActivity as BasicActivity<*>).keyboardUtils
        if (hidden) {
            // Hiding always clears the search bar's focus. Showing sets focus first, and only when
            // the keyboard is not already shown.
            keyboardUtils.hide()
            this.searchBar?.changeFocus(false, this.uiData.mode)
        } else if (!keyboardUtils.isShow) {
            this.searchBar?.changeFocus(true, this.uiData.mode)
            keyboardUtils.show()
        }
    }

    override fun searchViewApplyViewType(viewType: Search.UIData.ViewType, instantly: Boolean, animationFinish: ((Search.UIData.ViewType) -> Unit)?) {
        // In instant mode the completion inside animate runs immediately and reads
        // uiData.viewType, so the new type has to be stored first. In animated mode each branch
        // stores it at its end, before the animation finishes.
        if (instantly) {
            this.uiData.viewType = viewType
        }
        this.searchBar?.applyViewType(viewType, this.uiData.mode)
        when (viewType) {
            Search.UIData.ViewType.closed -> {
                val size = this.minSize
                this.searchBar?.setupVisibility(viewType)
                this.listParent?.visibility = View.GONE

                // Shrinks from the screen width to minSize.right, for example 1080 to 60 px, so
                // the handler sees closing set to true.
                this.animate(this.parentWidth, size.right, instantly) {
                    val viewType = this.uiData.viewType
                    this.setupLayout(viewType)
                    animationFinish?.invoke(viewType)
                }

                frameLayout?.setBackgroundColor(ADE.getColor(R.color.bg_fully_transparent))
                this.tool_bar?.background = Companion.toolbarBackground
                this.uiData.viewType = viewType
            }
            Search.UIData.ViewType.suggestions -> {
                this.listParent?.visibility = View.VISIBLE
                // Only a change from closed widens the frame. From any other type the layout is
                // applied directly.
                if (this.uiData.viewType == Search.UIData.ViewType.closed) {
                    this.animate(this.minSize.right, this.parentWidth, instantly) {
                        val viewType = this.uiData.viewType
                        this.setupLayout(viewType)
                        animationFinish?.invoke(viewType)
                    }
                } else {
                    this.setupLayout(viewType)
                    animationFinish?.invoke(viewType)
                }
                // Suggestions are shown inset by 64 dp on each side.
                val i = ADE.dipToPixel(64f).toInt()

                var lp: RelativeLayout.LayoutParams? = null
                // Here uiData.viewType still holds the previous type unless instant mode already
                // replaced it. Coming from results, the inset is animated from 0, and in every
                // other case it is set directly, but only when the left margin is not already 64
                // dp.
                when (this.uiData.viewType) {
                    Search.UIData.ViewType.closed,
                    Search.UIData.ViewType.suggestions,
                    Search.UIData.ViewType.presented ->
                        if (this.listParent?.layoutParams.apply { lp = (this as? RelativeLayout.LayoutParams) } == null || lp?.leftMargin != i) {
                            lp?.leftMargin = i
                            lp?.rightMargin = i
                            this.listParent?.layoutParams = lp
                        }
                    Search.UIData.ViewType.results ->
                        this.animateList(0, i)
                }

                this.frameLayout?.setBackgroundColor(ADE.getColor(R.color.bg_fully_transparent))
                this.tool_bar?.background = Companion.toolbarBackground
                this.uiData.viewType = viewType
            }
            Search.UIData.ViewType.results -> {
                var lp: RelativeLayout.LayoutParams? = null
                if (this.uiData.viewType == Search.UIData.ViewType.closed) {
                    this.animate(this.minSize.right, this.parentWidth, instantly) {
                        val viewType = this.uiData.viewType
                        this.setupLayout(viewType)
                        animationFinish?.invoke(viewType)
                    }
                } else {
                    this.setupLayout(viewType)
                    animationFinish?.invoke(viewType)
                }
                // Results fill the full width. The margins are reset to 0 only if they are not
                // already 0.
                if (this.listParent?.layoutParams.apply { lp = (this as? RelativeLayout.LayoutParams) } == null || lp?.leftMargin != 0) {
                    lp?.leftMargin = 0
                    lp?.rightMargin = 0

                    this.listParent?.layoutParams = lp
                }
                // Results use a white frame and toolbar, whereas the other types use a transparent
                // frame with the rounded toolbar background.
                this.setListBackground(ListBackgroundType.RESULTS)
                this.frameLayout?.setBackgroundColor(ADE.getColor(R.color.color_white))
                this.tool_bar?.setBackgroundResource(R.color.color_white)
                this.uiData.viewType = viewType
            }
            Search.UIData.ViewType.presented -> {
                // Presented never animates the width. It only switches layout and backgrounds.
                this.setupLayout(viewType)
                animationFinish?.invoke(viewType)
                frameLayout?.setBackgroundColor(ADE.getColor(R.color.bg_fully_transparent))
                this.tool_bar?.background = Companion.toolbarBackground
                this.uiData.viewType = viewType
            }
        }
    }

    override fun searchViewApplyResult(result: List<SearchGroup>, query: String) {
        // Paging state is cleared before the new adapter replaces the old one.
        this._scrollListener.reset()
        val adapter: SearchAdapter = SearchAdapter(this.context, this.getActivityDisposeHelper())
        adapter.setShowMoreListener(this._showMoreListener)
        if (result.isNotEmpty()) {
            this.nothingFound?.visibility = View.GONE
            adapter.setAll(result)
            this.listView?.setAdapter(adapter)
            this.listView?.invalidateViews()
            val count = adapter.groupCount
            // Every group starts expanded, and group clicks are consumed, so groups stay expanded.
            for (index in 0 until count) {
                this.listView?.expandGroup(index)
            }
            this.listView?.setSelectedGroup(0)
        } else {
            // An empty result still installs an empty results adapter, so searchViewHasResults
            // relies on the nothing-found panel to return false.
            adapter.setAll(emptyList())
            this.listView?.setAdapter(adapter)
            this.listView?.invalidateViews()
            this.nothingFound?.visibility = View.VISIBLE
        }
        // Assigned last, so paging and click handlers see the new adapter only once the list is
        // set up.
        this.contentAdapter = adapter
    }

    override fun searchViewApplySuggestions(suggestions: Search.SuggestionsGroup) {
        // An empty suggestion group removes the list background so no empty shadowed box appears.
        this.setListBackground(if (suggestions.suggestions.size == 0) ListBackgroundType.HIDDEN else ListBackgroundType.SUGGESTIONS)
        val adapter = SearchSuggestionsAdapter()
        // Suggestions always form exactly one group, which is why group 0 is expanded and
        // selected.
        adapter.setAll(arrayListOf(suggestions))
        this.contentAdapter = adapter
        this.listView?.setAdapter(adapter)
        this.listView?.invalidateViews()
        this.listView?.expandGroup(0)
        this.listView?.setSelectedGroup(0)
        this.nothingFound?.visibility = View.GONE
    }

    override fun searchViewApplyText(text: String) {
        this.searchBar?.applyText(text, this.uiData.mode)
    }

    override fun searchViewClearText() {
        this.searchBar?.clearText()
        // Clearing the text also empties a current results adapter. A suggestions adapter is left
        // as it is.
        val adapter: SearchAdapter = this.contentAdapter as? SearchAdapter ?: return
        adapter.clear()
    }

    override fun searchViewSetKeyboardHidden(hidden: Boolean) {
        this.setKeyboardHidden(hidden)
    }

    override fun searchViewPresentErrorMessage(errorMessage: String) {
        Toast.makeText(this.context, errorMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens ObjectsActivity for one group, passing the layer's search title and the group's search
     * data wrapped in a Keeper. The casts require the detect result to be a SearchResult whose
     * detectable is a MapLayer.
     */
    private var _showMoreListener = SearchAdapter.OnShowMoreListener { group ->
        val searchData = group.searchData
        val myIntent: Intent = Intent(this.castActivity as Context, ObjectsActivity::class.java)
        val detectable: Searchable = (group.searchData.detectResult as SearchResult<*>).detectable
        val mapLayer: MapLayer = detectable as MapLayer
        val title = mapLayer.searchTitle
        myIntent.putExtra(ObjectsActivity.KEY_INTENT_TITLE, title)
        myIntent.putExtra(ObjectsActivity.KEY_INTENT_KEEPER_DETECT_DATA, Keeper(searchData))
        this.startActivity(
            myIntent,
            com.zenvozo.ade.R.anim.act_slide_in_left,
            com.zenvozo.ade.R.anim.act_slide_out_left
        )
    }

    companion object {

        /**
         * Built from the map button icon size and a 10 dp padding. For example, a 40 px icon and
         * 10 px padding give Rect(10, 10, 60, 50), so width() is 50 and height() is 40.
         */
        val minSize: Rect
            get() {
                val height = DEImageSource
                    .mmToPx(IconSize.MAP_BUTTON.mm).toInt()
                val padding = SDKUtils.dipToPixel(10f).toInt()
                return Rect(padding, padding, height + padding * 2, height + padding)
            }

        /**
         * Builds a white pill-shaped drawable whose corner radius is half the minSize height, for
         * example 20 for 40 px. The stroke is the icon's pixel size divided by the width of the
         * border SVG's bounds, rounded up, so 40 / 32 = 1.25 gives 2 px.
         */
        val toolbarBackground: Drawable
            get() {
                val shape: GradientDrawable = GradientDrawable()
                shape.setColor(Color.WHITE)
                shape.cornerRadius = this.minSize.height().toFloat() / 2
                val scale: Float = 1f / DEImageSource
                    .createSvg(R.raw.img_map_button_border)
                    .boundRect
                    .width()

                val size: Float = DEImageSource
                    .mmToPx(IconSize.MAP_BUTTON.mm) * scale
                shape.setStroke(ceil(size).toInt(), Color.parseColor("#AAAAAA"))
                return shape
            }

        @JvmStatic
        fun setupToolbar(toolbar: View) {
            toolbar.background = this.toolbarBackground
            val lp: ViewGroup.LayoutParams = toolbar.layoutParams
                    ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
            lp.height = this.minSize.height()
            toolbar.layoutParams = lp
        }
    }
}
