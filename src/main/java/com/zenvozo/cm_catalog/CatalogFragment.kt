/*
 * Shows blocks of items, which a scanner builds from a source, in an expandable list, and keeps
 * that list up to date as connectivity, broadcasts and user actions change. onCreate reads the
 * arguments and builds the adapter and receivers. refresh() runs onScan on a single-thread
 * executor, gives the blocks to CatalogAdapter, reapplies any saved search and expands every
 * group. Search text goes through onSearch, which waits for typing to pause and then filters the
 * adapter on the main thread. The options menu switches the adapter between CHOOSE and SELECT
 * modes and toggles the matching items. The flags isNeedRefresh and isNeedInvalidate record work
 * that waits until onResume.
 */
package com.zenvozo.cm_catalog

import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ExpandableListView
import android.widget.Filter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.Result
import com.zenvozo.ade.core.bind.Binder
import com.zenvozo.ade.core.cache.Cache
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.task.Task
import com.zenvozo.ade.core.task.bindable.TaskBindable
import com.zenvozo.ade.core.task.bindable.TaskViews
import com.zenvozo.camera.domain.DEMediaResult
import com.zenvozo.carrymap.controls.core.action.ActionsFactory
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.ui.action.listener.ActionListener
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.CurrentMapData
import com.zenvozo.cm_basic.FileType
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_icons.SimpleIconName
import com.zenvozo.cm_open.CMOpen
import com.zenvozo.cm_recent.RecentManager
import com.zenvozo.cm_types.Block
import com.zenvozo.cm_types.OnlineServiceSource
import com.zenvozo.threading.MainThread
import com.zenvozo.web_utils.exception.ConnectionException
import com.zenvozo.web_utils.util.WebUtils

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Subclasses supply the search and multi-choice switches, the actions factory, the item click
 * handling, the handler and the optional external file handler.
 */
abstract class CatalogFragment : BasicFragment<BasicActivity<*>>(), ActionListener<Item>, CheckBoxListener {

    companion object {
        /**
         * Debounce delay in milliseconds for onSearch. For example, if "a" is typed and then "ab"
         * 100 ms later, the first timer is cancelled and only "ab" is filtered, at about 600 ms.
         */
        private const val PAUSE = 500L
        val TAG: String = CatalogFragment::class.java.name
        @JvmField
        val ACTION_REFRESH: String = TAG + ".action_refresh"
        @JvmField
        val EXTRA_REFRESH_SCANNER_CLASS: String = TAG + ".extra_refresh_scanner_class"
        @JvmField
        val EXTRA_REFRESH_REMOVE_ITEM_SOURCE: String = TAG + ".extra_refresh_remove_item"
        @JvmField
        val KEY_BUNDLE_CAPTION: String = TAG + ".key_bundle_caption"
        @JvmField
        val KEY_BUNDLE_SOURCE: String = TAG + ".key_bundle_source"
        @JvmField
        val KEY_BUNDLE_SCANNER: String = TAG + ".key_bundle_scanner"
        @JvmField
        val KEY_BUNDLE_IS_VIEW_MODE: String = TAG + ".key_bundle_is_view_mode"
        @JvmField
        val KEY_BUNDLE_CURRENT_SEARCH_FILTER: String = TAG + ".key_bundle_current_search_filter"
    }

    /**
     * Turns source into blocks in onScan, and its itemFactory builds items for removal broadcasts.
     * The select menu item appears only for a DataScanner.
     */
    var scanner: Scanner? = null
        private set
    /**
     * Passed to the scanner on each scan and reset on swipe refresh. An OnlineServiceSource shows
     * the add-online-map menu item.
     */
    protected var source: Source? = null
        private set
    /**
     * Set to null in onDestroyView, so callbacks that finish later must check it.
     */
    var contentListView: ExpandableListView? = null
        private set
    @JvmField
    var nothingFoundView: TextView? = null
    private var caption: String? = null
    @JvmField
    protected var currentMapData: CurrentMapData? = null
    /**
     * Records whether the last refresh started while online. The connectivity receiver then skips
     * its refresh, so a reconnect rescans only after an offline scan.
     */
    private var isOnlineRefresh: Boolean = false
    /**
     * Set when a removal broadcast changed the blocks while paused. onResume then redraws without
     * rescanning.
     */
    private var isNeedInvalidate: Boolean = false
    @JvmField
    protected var isNeedRefresh: Boolean = false
    /**
     * When true, onCreateOptionsMenu calls setToggleOnMenu.
     */
    var isShowToggle: Boolean = false
    private var contentProgressBar: ProgressBar? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    protected var contentAdapter: CatalogAdapter? = null
        private set
    @JvmField
    protected var contentTaskBinder: Binder<TaskViews>? = null
    private var connectivityReceiver: BroadcastReceiver? = null
    private var refreshReceiver: BroadcastReceiver? = null
    private var toast: Toast? = null
    var recentManager: RecentManager? = null
        private set
    var cache: Cache<Bitmap>? = null
        private set
    private var webUtils: WebUtils? = null
    @JvmField
    protected var currentSearchQuery: String? = null
    /**
     * Single thread, so overlapping refresh calls scan one after another in request order. It is
     * shut down in onDestroy.
     */
    private var executor: Executor? = null
    @JvmField
    protected var selectMenuItem: MenuItem? = null
    @JvmField
    protected var cancelMenuItem: MenuItem? = null
    @JvmField
    protected var selectAllMenuItem: MenuItem? = null
    @JvmField
    protected var openMenuItem: MenuItem? = null
    @JvmField
    protected var searchMenuItem: MenuItem? = null
    var searchView: SearchView? = null
        private set
    /**
     * Replaced on every onSearch call. Cancelling the old one drops a search that is still
     * waiting.
     */
    private var timer: Timer? = null
    /**
     * Search text saved in onPause while search is expanded. The next onCreateOptionsMenu restores
     * it once and then clears it.
     */
    private var query: String? = null
    private var addData: ImageView? = null

    /**
     * False when the menu has not been built or its search item has been released.
     */
    val isSearch: Boolean
        get() = searchMenuItem?.isActionViewExpanded ?: false

    val isViewMode: Boolean
        get() {
            // False when the fragment has no arguments.
            val bundle = arguments
            return bundle != null && bundle.getBoolean(KEY_BUNDLE_IS_VIEW_MODE, false)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps the adapter, executor and receivers across configuration
        // changes, so onCreate and onDestroy run once for its whole life.
        setRetainInstance(true)

        // Arguments are read before the receivers are registered, so any refresh they trigger
        // already has the scanner, source and saved query.
        readArguments()

        executor = Executors.newSingleThreadExecutor()
        cache = (SDK.getContext() as CMBasic.Application<*, *>).diskImageCache
        webUtils = WebUtils(ADE.getContext())
        recentManager = RecentManager()
        // Registered with ADE.getContext(), and onDestroy unregisters them from the same context.
        setReceivers(ADE.getContext())
        contentAdapter = CatalogAdapter(this, recentManager, getActionsFactory())

        contentTaskBinder = obtainBinder(TaskBindable())
    }

    protected open fun readArguments() {
        // Without arguments every field keeps its current value. currentMapData is deserialized
        // from the same bundle.
        val bundle = arguments ?: return
        caption = bundle.getString(KEY_BUNDLE_CAPTION, null)
        source = bundle.getSerializable(KEY_BUNDLE_SOURCE) as Source?
        scanner = bundle.getSerializable(KEY_BUNDLE_SCANNER) as Scanner?
        currentMapData = CurrentMapData.serializer.deserialize(bundle)
        currentSearchQuery = bundle.getString(KEY_BUNDLE_CURRENT_SEARCH_FILTER, null)
    }

    private fun setReceivers(context: Context) {
        // Rescans when connectivity returns, unless the previous scan ran online or the broadcast
        // reports no connectivity.
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (isOnlineRefresh) return
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) return

                // With no view, the refresh is deferred to onResume through isNeedRefresh.
                if (view != null) {
                    refresh()
                } else {
                    isNeedRefresh = true
                }
            }
        }
        webUtils?.registerConnectionListener(connectivityReceiver)

        refreshReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val clazz = intent.getSerializableExtra(EXTRA_REFRESH_SCANNER_CLASS) as Class<*>?
                if (scanner?.javaClass === clazz) {
                    refresh()
                } else {
                    val source = intent.getSerializableExtra(EXTRA_REFRESH_REMOVE_ITEM_SOURCE) as Source?
                    if (source == null || isResumed) return

                    val item = scanner?.itemFactory?.build(source) ?: return

                    for (block in contentAdapter?.collection ?: emptyList()) {
                        if (block.contains(item)) {
                            isNeedInvalidate = true
                            block.remove(item)
                        }
                    }
                }
            }
        }

        ContextCompat.registerReceiver(
            context,
            refreshReceiver,
            IntentFilter(ACTION_REFRESH),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    protected fun showResult(result: Result<*>) {
        dialogsController.showMessage(result.message, result.exception, null)
    }

    open fun refresh() {
        // The online state is taken before the scan so the connectivity receiver can tell whether
        // a rescan would help.
        isOnlineRefresh = webUtils?.isOnline ?: false

        object : Task<String, Void, Result<List<Block>>>(disposeHelper) {

            override fun onBackground(vararg params: String?): Result<List<Block>> {
                // Runs on the executor. Errors come back as a Result with a message rather than as
                // thrown exceptions.
                return onScan()
            }

            override fun onFinished(result: Result<List<Block>>) {
                super.onFinished(result)
                if (result.isError) {
                    showResult(result)
                } else {
                    val data = result.data
                    contentAdapter?.setAll(data)
                    // The saved query is reapplied to the new data. The filter itself runs after
                    // the PAUSE delay.
                    if (currentSearchQuery != null && currentSearchQuery != "") {
                        onSearch(currentSearchQuery)
                    }
                    // Every group is expanded because group clicks are consumed, so the user
                    // cannot expand groups by hand.
                    for (i in 0 until (contentAdapter?.groupCount ?: 0)) {
                        contentListView?.expandGroup(i)
                    }
                    invalidateViews()
                }
            }

        }.executeOnExecutor(executor)
    }

    protected fun onScan(): Result<List<Block>> {
        // A null scanner gives an empty successful result. A ConnectionException becomes the
        // check-connection message, and any other exception becomes the load-failed message.
        try {
            val data: List<Block> = scanner?.scan(source) ?: emptyList()
            return Result(data)
        } catch (e: ConnectionException) {
            return Result(Message(R.string.header_attention, R.string.msg_check_connection))
        } catch (e: Exception) {
            return Result(Message(R.string.header_sorry, R.string.msg_load_failed))
        }
    }

    protected fun onSearch(query: String?) {
        // Only the latest call within PAUSE milliseconds runs. The TimerTask runs on the timer
        // thread, so the work is posted to the main thread.
        timer?.cancel()
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                MainThread.getInstance().post {
                    // Any running import task is cancelled before the list changes under it.
                    Task.cancel(CMOpen.controller.importTask)
                    logEvent("library_mymaps_search")
                    // A null or empty query removes the filter and re-expands the groups, which
                    // filtering may have changed.
                    if ((query == null) || (query.isEmpty())) {
                        contentAdapter?.clearFilter()
                        val groupCount = contentAdapter?.groupCount ?: 0
                        for (i in 0 until groupCount) {
                            contentListView?.expandGroup(i)
                        }
                    } else {
                        val filter = contentAdapter?.filter ?: return@post
                        filter.filter(query, object : Filter.FilterListener {
                            override fun onFilterComplete(count: Int) {
                                // The view may have been destroyed while the filter ran.
                                if (contentListView == null) return

                                // Scrolls to the top, then shows "nothing found" only if the
                                // filtered adapter has no rows.
                                contentListView!!.setSelection(0)
                                nothingFoundView?.visibility =
                                    if (contentListView!!.adapter.isEmpty) View.VISIBLE else View.GONE

                                val groupCount = contentAdapter?.groupCount ?: 0
                                for (i in 0 until groupCount) {
                                    contentListView!!.expandGroup(i)
                                }
                            }
                        })
                    }
                }
            }
        }, CatalogFragment.PAUSE)
    }

    /**
     * Does nothing without a view. When search is expanded it reruns the current query so that new
     * data stays filtered; otherwise it only redraws the rows.
     */
    protected fun invalidateViews() {
        if (view == null) return

        contentProgressBar?.visibility = View.GONE
        if (isSearch) {
            val q = searchView?.query?.toString()
            onSearch(q)
        } else {
            contentListView?.invalidateViews()
        }
        searchView?.clearFocus()
    }

    override fun onFragmentCreate(savedInstanceState: Bundle?) {
        super.onFragmentCreate(savedInstanceState)
        // The activity title is left unchanged when no caption argument was given.
        caption?.let { castActivity?.setTitle(it) }
    }

    override fun onFindViews() {
        super.onFindViews()
        contentProgressBar = findViewById(R.id.frg_explorer_prb_content) as? ProgressBar
        contentListView = findViewById(R.id.frg_explorer_lst_content) as? ExpandableListView
        // The footer is added once for each created view, because onDestroyView drops the list.
        val footerView = layoutInflater.inflate(R.layout.frg_explorer_footer, null, false)
        contentListView?.addFooterView(footerView)
        nothingFoundView = findViewById(R.id.act_search_txt_nothing_found) as? TextView
    }

    override fun onPostFindViews(savedInstanceState: Bundle?) {
        super.onPostFindViews(savedInstanceState)
        addData = findViewById(R.id.frg_explorer_add_data) as ImageView?
        swipeRefreshLayout = findViewById(R.id.frg_explorer_swipe_refresh) as SwipeRefreshLayout
        swipeRefreshLayout?.setColorSchemeResources(R.color.color_accent)
        contentListView?.setTextFilterEnabled(true)
        contentListView?.setAdapter(contentAdapter)
        // The spinner shows only while the adapter has no data. A view recreated over a retained
        // adapter shows its content at once.
        contentProgressBar?.visibility =
            if (contentAdapter?.collection.isNullOrEmpty()) View.VISIBLE else View.GONE
        contentTaskBinder?.bind(TaskViews(view).setHide(contentListView))
    }

    override fun onSetListeners() {
        super.onSetListeners()
        contentListView?.setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
            // Returning true consumes the click, so groups stay as refresh and search expanded
            // them.
            override fun onGroupClick(
                parent: ExpandableListView?,
                v: View?,
                groupPosition: Int,
                id: Long
            ): Boolean {
                return true
            }
        })

        contentListView?.setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(
                parent: ExpandableListView?,
                v: View?,
                groupPosition: Int,
                childPosition: Int,
                id: Long
            ): Boolean {
                // Returning false for a missing child lets the list handle the click.
                val item = contentAdapter?.getChild(groupPosition, childPosition) ?: return false
                // A directory click clears the search first, so the old filter does not carry over
                // to the new content.
                if (item.isDirectory) {
                    resetSearch()
                }

                onItemClick(item)
                return true
            }
        })

        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe spinner is stopped at once, and loading progress is shown elsewhere.
                if (swipeRefreshLayout?.isRefreshing == true) {
                    swipeRefreshLayout?.isRefreshing = false
                }

                isNeedRefresh = true
                // The source is reset before the scan. isNeedRefresh also makes the next onResume
                // rescan.
                source?.reset()

                // With a handler, its callback decides whether to refresh. Without one, refresh
                // runs directly.
                getHandler()?.let {
                    it.catalogViewOnSwipeRefresh {
                        if (it) {
                            refresh()
                        }
                    }
                } ?: refresh()
            }
        })
    }

    override fun onChecked(hasCheckedItems: Boolean) {
        // The open item is shown only while at least one item is checked.
        openMenuItem?.isVisible = hasCheckedItems

        // isAllItemsChecked is computed and the menu updated in a task posted to the main thread.
        MainThread.getInstance().post {
            val allChecked = contentAdapter?.isAllItemsChecked ?: false
            selectAllMenuItem?.isVisible = !allChecked
        }
    }

    fun cancelSelect() {
        // Returns to CHOOSE mode. Select is shown only if the adapter has checkable items, and the
        // title falls back to the default caption when no caption was given.
        contentAdapter?.modeType = CatalogAdapter.ModeType.CHOOSE
        cancelMenuItem?.isVisible = false
        selectMenuItem?.isVisible = contentAdapter?.hasCheckableItems() ?: false
        selectAllMenuItem?.isVisible = false
        openMenuItem?.isVisible = false
        searchMenuItem?.isVisible = true

        contentAdapter?.clearChecked()

        castActivity?.let { (it as BasicActivity<*>?)?.setTitle(caption ?: ADE.getString(R.string.act_add_txt_caption)) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Any exception skips the rest of the menu setup without being reported.
        try {
            if (isShowToggle) {
                setToggleOnMenu(menu)
            }

            val isSelectMode = (contentAdapter?.modeType == CatalogAdapter.ModeType.SELECT)

            selectMenuItem = menu.findItem(R.id.menu_btn_select)
            selectMenuItem?.setIcon(SimpleIconName.img_catalog_selection.action())
            // Select appears only in multi-choice mode, with a DataScanner, and outside SELECT
            // mode.
            selectMenuItem?.isVisible =
                isMultiChoiceMode() && (scanner is DataScanner) && !isSelectMode
            cancelMenuItem = menu.findItem(R.id.menu_btn_cancel)
            cancelMenuItem?.isVisible = isSelectMode
            openMenuItem = menu.findItem(R.id.menu_btn_open)
            selectAllMenuItem = menu.findItem(R.id.menu_btn_select_all)
            menu.findItem(R.id.menu_btn_add_place).isVisible = false
            menu.findItem(R.id.menu_btn_add_online_map)?.isVisible =
                source is OnlineServiceSource

            searchMenuItem = menu.findItem(R.id.menu_edt_search)
            searchMenuItem?.setIcon(MapIconName.img_search_button.action())
            searchMenuItem?.isVisible = isShowSearch() && !isSelectMode

            searchView = searchMenuItem?.actionView as? SearchView

            // The magnifier icon is removed from its parent and its image cleared, so the expanded
            // field shows no search icon.
            val iconView = searchView?.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon)
            val vvv = iconView?.parent as? ViewGroup
            vvv?.removeView(iconView)
            iconView?.setImageDrawable(null)

            searchView?.queryHint = getString(R.string.hint_edit_text_search)
            searchView?.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // Shows the field expanded and at full width instead of as an icon.
            searchView?.setIconifiedByDefault(false)
            searchView?.isIconified = false
            searchView?.maxWidth = Int.MAX_VALUE

            val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as? SearchManager
            if (searchManager != null) {
                searchView?.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
            }

            val editText = searchView?.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
            editText?.setHintTextColor(ADE.getColor(R.color.text_gray_light))

            setOptionsMenuListeners()

            // A query from the arguments wins over one saved in onPause. The paused query is
            // applied only once and then cleared.
            if (currentSearchQuery != null && currentSearchQuery!!.isNotEmpty()) {
                searchMenuItem?.expandActionView()
                searchView?.setQuery(currentSearchQuery, false)
                searchView?.clearFocus()
            } else if (query != null) {
                searchMenuItem?.expandActionView()
                searchView?.setQuery(query, false)
                query = null

                searchView?.clearFocus()
            }

            updateMenuItems()
        } catch (e: Exception) {
        }
    }

    protected fun updateMenuItems() {
        // Posted so that it reads the adapter's checked state after the current main-thread work
        // has finished.
        MainThread.getInstance().post {
            val isSelectMode = (contentAdapter?.modeType == CatalogAdapter.ModeType.SELECT)
            val hasCheckedItems = contentAdapter?.allChecked?.isNotEmpty() == true
            val allItemsChecked = contentAdapter?.isAllItemsChecked ?: false
            openMenuItem?.isVisible = hasCheckedItems
            selectAllMenuItem?.isVisible = isSelectMode && !allItemsChecked
        }
    }

    protected fun setOptionsMenuListeners() {
        searchView?.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Losing focus with an empty field collapses the search and hides "nothing found".
                if (!hasFocus) {
                    val text = searchView?.query?.toString() ?: return

                    if (text.isEmpty()) {
                        searchMenuItem?.collapseActionView()
                        nothingFoundView?.visibility = View.GONE
                    }
                }
            }
        })

        searchView?.setOnQueryTextListener(queryTextListener)
    }

    protected val queryTextListener: SearchView.OnQueryTextListener =
        object : SearchView.OnQueryTextListener {
            // Runs the search and hides the keyboard. Exceptions are ignored, and returning true
            // marks the submit as handled.
            override fun onQueryTextSubmit(query: String?): Boolean {
                try {
                    onSearch(query)

                    val systemService = SDK.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                    val inputManager = systemService as? InputMethodManager
                    val windowToken = searchView?.windowToken

                    if (windowToken != null && inputManager != null) {
                        inputManager.hideSoftInputFromWindow(windowToken, 0)
                    }
                } catch (ignored: Exception) {
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Each keystroke reschedules the debounced search.
                onSearch(newText)

                nothingFoundView?.visibility = View.GONE
                return true
            }
        }

    /**
     * Called while the menu is built to decide whether the search item shows.
     */
    abstract fun isShowSearch(): Boolean // нужно ли показывать поле поиска

    abstract fun isMultiChoiceMode(): Boolean // режим выбора

    /**
     * Called only while isShowToggle is true.
     */
    protected abstract fun setToggleOnMenu(menu: Menu)

    override fun onDestroyView() {
        // The retained fragment outlives its views, so they are released here and the async
        // callbacks find them null.
        contentProgressBar = null
        contentListView = null

        super.onDestroyView()
    }

    override fun onDestroy() {
        // Unregisters both receivers, cancels a pending search and stops the executor from taking
        // new scans.
        webUtils?.unRegisterConnectionListener(connectivityReceiver)
        ADE.getContext().unregisterReceiver(refreshReceiver)
        timer?.cancel()
        (executor as? ExecutorService)?.shutdown()

        super.onDestroy()
    }

    fun resetSearch() {
        // Does nothing when search is not expanded.
        if (isSearch) {
            searchView?.setQuery("", true)
            searchMenuItem?.collapseActionView()
            nothingFoundView?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // The attach button shows only when a subclass provides an external file handler.
        addData?.setImageDrawable(SimpleIconName.img_editing_menu_attach_file.map_button_from_simple())
        val externalFileHandler = getExternalFileHandler()
        if (externalFileHandler == null) {
            addData?.visibility = View.GONE
        }
        else {
            addData?.visibility = View.VISIBLE
            addData?.setOnClickListener {
                val fileType = FileType.ANY()
                // A picker error message is shown as info. A picked file is imported with the
                // handler's suitable types, directory and open mode, and onFinish gets the
                // imported type.
                CMBasic.openMediaPicker(castActivity, null, fileType) { success: DEMediaResult.Success?, message: Int? ->
                    if (message != null) {
                        dialogsController.showInfo(Message(R.string.header_sorry, message))
                    }
                    else if (success != null) {
                        val input = CMOpen.Input(
                            null,
                            externalFileHandler.getOpenMode(),
                            false,
                            (castActivity as BasicActivity<*>).dialogsController,
                            null,
                            null
                        )

                        CMOpen.controller.tryImport(
                            success,
                            externalFileHandler.getSuitableTypes(),
                            externalFileHandler.getDirectory(),
                            input
                        ) { importedType ->
                            externalFileHandler.onFinish(importedType, this@CatalogFragment)
                        }
                    }
                }
            }
        }

        // Rescans when a refresh is pending, the adapter is empty or its blocks hold no items;
        // otherwise it only redraws when a removal is pending. Both flags are cleared before the
        // rescan.
        if (isNeedRefresh || (contentAdapter?.isEmpty ?: false) || (contentAdapter?.collection?.let { !it.hasItems } ?: false)) {
            isNeedRefresh = false
            isNeedInvalidate = false
            refresh()
        } else if (isNeedInvalidate) {
            isNeedInvalidate = false
            invalidateViews()
        }
    }

    override fun onPause() {
        super.onPause()

        // Keeps the open query so the next menu creation can restore it.
        query = if (isSearch) searchView?.query?.toString() else null
    }

    override fun onDestroyOptionsMenu() {
        // After this isSearch is false and searchView calls are skipped.
        searchView = null
        searchMenuItem = null

        super.onDestroyOptionsMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            castActivity?.onBackPressed()
        } else if (itemId == R.id.menu_btn_select) {
            // SELECT mode hides select and search, shows select-all and cancel, and clears the
            // title. cancelSelect undoes this.
            contentAdapter?.modeType = CatalogAdapter.ModeType.SELECT

            item.isVisible = false
            selectAllMenuItem?.isVisible = true
            cancelMenuItem?.isVisible = true
            searchMenuItem?.isVisible = false

            castActivity?.setTitle("")
        } else if (itemId == R.id.menu_btn_cancel) {
            cancelSelect()
        } else if (itemId == R.id.menu_btn_select_all) {
            contentAdapter?.setCheckedAll()
        } else if (itemId == R.id.menu_btn_add_online_map) {
            logEvent("add_new_basemap")
            getHandler()?.catalogViewOnAddBasemap()
        } else {
            return super.onOptionsItemSelected(item)
        }
        // Every item handled here reports true, and other items go to the superclass.
        return true
    }

    fun showToast(messageResId: Int) {
        // The previous toast is cancelled, so only one is shown at a time.
        toast?.cancel()
        toast = Toast.makeText(activity, messageResId, Toast.LENGTH_LONG)
        toast?.show()
    }

    protected abstract fun getActionsFactory(): ActionsFactory<Item>

    /**
     * Rebinds only the row for item when it is visible on screen. Rows are matched by reference,
     * and the search stops at the first match.
     */
    fun invalidateView(item: Item) {
        if (view == null) return

        val lv = contentListView ?: return

        val firstVisiblePosition = lv.firstVisiblePosition
        val lastVisiblePosition = lv.lastVisiblePosition

        var i = firstVisiblePosition
        while (i <= lastVisiblePosition) {
            val listItem = lv.getItemAtPosition(i)
            if (listItem === item) {
                // Child views are indexed from the first visible position. For example, with the
                // first visible row at 10, a match at 12 uses child 2.
                val listItemView = lv.getChildAt(i - firstVisiblePosition)
                lv.adapter.getView(i, listItemView, lv)
                break
            }
            i++
        }
    }

    /**
     * When this returns null, swipe refresh refreshes directly and the add-basemap action does
     * nothing.
     */
    abstract fun getHandler(): CMCatalog.IViewHandler?

    protected abstract fun onItemClick(item: Item)

    /**
     * When this returns null, onResume hides the attach button.
     */
    abstract fun getExternalFileHandler(): IExternalFileHandler?
}
