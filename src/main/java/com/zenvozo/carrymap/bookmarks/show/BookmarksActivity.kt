/*
 * Shows the saved bookmarks in a list with a search box, an optional filter to those overlapping
 * the map's extent, and rename and delete for each item. Data flows one way: reload reads all
 * bookmarks into bookmarks, refresh filters them by query and filter into the adapter, and every
 * successful edit calls reload. The map's envelope comes from the intent's BookmarkType. Without
 * an envelope the filter item is hidden and every bookmark counts as available.
 */
package com.zenvozo.carrymap.bookmarks.show

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.bookmarks.create.model.IBookmark
import com.zenvozo.carrymap.bookmarks.create.repository.BookmarkRepository
import com.zenvozo.carrymap.bookmarks.create.repository.ExtentBookmarkRepository
import com.zenvozo.carrymap.bookmarks.create.repository.IBookmarkRepository
import com.zenvozo.carrymap.bookmarks.show.view.BookmarkType
import com.zenvozo.carrymap.sdk.geometry.Envelope
import java.io.Serializable
import java.text.DateFormat
import java.util.Calendar

/**
 * The bookmark list: search by name, all bookmarks or only those within the map's extent, rename
 * and delete. Choosing one that the map can show returns it (RESULT_OK, KEY_INTENT_BOOKMARK).
 */
class BookmarksActivity : AppCompatActivity() {

    /**
     * Set from RIDContainer.shared in onCreate; when that is null the activity finishes before any
     * view is built.
     */
    private lateinit var rids: RIDContainer
    private lateinit var repository: IBookmarkRepository
    private lateinit var nothingFound: View
    private val adapter = Adapter()
    /**
     * The extent sent by the caller, or null. It decides both whether the filter item exists and
     * which bookmarks are available.
     */
    private var envelope: Envelope? = null
    /**
     * All bookmarks as last read; the adapter holds only the filtered subset.
     */
    private var bookmarks = listOf<IBookmark>()
    private var query = ""
    private var filterByExtent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning right after finish() means setContentView and the later setup never run
        // without resources.
        rids = RIDContainer.shared ?: return finish()
        val activityRIDs = rids.activityRIDs
        setContentView(activityRIDs.act_bookmarks)
        setSupportActionBar(findViewById<Toolbar>(activityRIDs.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        envelope = (intent.getSerializableExtra(KEY_INTENT_TYPE) as? BookmarkType.EXTENT)?.envelope
        repository = ExtentBookmarkRepository(BookmarkRepository.getDirectory(this))
        nothingFound = findViewById(activityRIDs.act_bookmarks_nothing_found)
        val list = findViewById<ListView>(activityRIDs.act_bookmarks_list)
        list.adapter = adapter
        // Taps on an unavailable bookmark, the one drawn with the grey icon, are ignored, so only
        // bookmarks the map can show are returned.
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val bookmark = adapter.getItem(position)
            if (isAvailable(bookmark)) {
                // The cast holds for ExtentBookmark, the type the repository builds.
                setResult(RESULT_OK, Intent().putExtra(KEY_INTENT_BOOKMARK, bookmark as Serializable))
                finish()
            }
        }
        reload()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val activityRIDs = rids.activityRIDs
        val texts = rids.texts
        val search = menu.add(texts.text_menu_search).setIcon(activityRIDs.img_search_button)
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        search.actionView = SearchView(this).apply {
            queryHint = texts.text_hint_edit_text_search
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(text: String?): Boolean = false
                // Each keystroke refilters the in-memory list; the repository is not read again.
                override fun onQueryTextChange(text: String?): Boolean {
                    this@BookmarksActivity.query = text.orEmpty()
                    refresh()
                    return true
                }
            })
        }
        // Filtering needs the map's extent.
        if (envelope != null) {
            // The title and icon show what a tap switches to: while the filter is on, the item
            // offers to show all.
            val filter = menu.add(0, MENU_FILTER, 0,
                if (filterByExtent) texts.text_menu_show_all else texts.text_menu_filter_by_extent)
            filter.icon = if (filterByExtent) activityRIDs.img_bookmarks_show_all else activityRIDs.img_bookmarks_show_available
            filter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            MENU_FILTER -> {
                // invalidateOptionsMenu rebuilds the menu so the filter item's title and icon
                // follow the new state.
                filterByExtent = !filterByExtent
                invalidateOptionsMenu()
                refresh()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun reload() {
        bookmarks = repository.getBookmarks()
        refresh()
    }

    /**
     * Example: with query "ho" and the filter on, "Home" passes only if its extent overlaps the
     * envelope. Matching ignores case, and a null name matches only an empty query.
     */
    private fun refresh() {
        adapter.items = bookmarks.filter {
            it.name.orEmpty().contains(query, true) && (!filterByExtent || isAvailable(it))
        }
        nothingFound.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    /** A bookmark the map can show: within the map's full extent, when it is known. */
    private fun isAvailable(bookmark: IBookmark): Boolean {
        // Without an envelope every bookmark counts as available; with one, a bookmark that has no
        // extent never does.
        val envelope = envelope ?: return true
        val extent = bookmark.extent ?: return false
        // The comparisons are strict, so extents that only touch at an edge count as outside.
        // Example: for an envelope with x from 0 to 10 and a bookmark with x from 10 to 12, 10 <
        // 10 is false.
        return extent.minX < envelope.xMax && envelope.xMin < extent.maxX &&
                extent.minY < envelope.yMax && envelope.yMin < extent.maxY
    }

    private fun showMore(anchor: View, bookmark: IBookmark) {
        val texts = rids.texts
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, MENU_RENAME, 0, texts.text_action_rename).icon = rids.activityRIDs.img_action_rename
        popup.menu.add(0, MENU_DELETE, 1, texts.text_action_delete).icon = rids.activityRIDs.img_action_delete
        popup.setOnMenuItemClickListener {
            // The popup has only two items, so anything other than rename is treated as delete.
            if (it.itemId == MENU_RENAME) rename(bookmark) else delete(bookmark)
            true
        }
        popup.show()
    }

    private fun rename(bookmark: IBookmark) {
        val texts = rids.texts
        MaterialDialog.Builder(this)
            .title(texts.text_msg_enter_new_bookmark_name)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(texts.text_bookmark_name, bookmark.name, false) { _, input ->
                val name = input.toString().trim()
                // An empty or unchanged name is dropped without touching the store.
                if (name.isEmpty() || name == bookmark.name) return@input
                when {
                    // The duplicate check comes first because renameBookmark does not refuse
                    // duplicates; names are compared exactly, so "home" and "Home" can both exist.
                    repository.hasBookmark(name) -> showMessage(texts.text_msg_same_bookmark_exists)
                    !repository.renameBookmark(bookmark, name) -> showMessage(texts.text_msg_bookmark_can_not_be_saved)
                    else -> reload()
                }
            }
            .positiveText(texts.text_button_ok)
            .negativeText(texts.text_button_cancel)
            .show()
    }

    private fun delete(bookmark: IBookmark) {
        if (repository.removeBookmark(bookmark)) reload()
        else showMessage(rids.texts.text_msg_bookmark_can_not_be_removed)
    }

    private fun showMessage(message: String) {
        MaterialDialog.Builder(this)
            .title(rids.texts.text_header_warning)
            .content(message)
            .positiveText(rids.texts.text_button_ok)
            .show()
    }

    /**
     * Dates are compared as calendar days in the default time zone, not as 24-hour spans. Example:
     * a bookmark made at 23:50 yesterday reads as created yesterday when viewed at 00:10 today.
     */
    private fun description(bookmark: IBookmark): String {
        val texts = rids.texts
        val created = bookmark.creationDate ?: return ""
        val day = Calendar.getInstance()
        if (sameDay(created, day)) return texts.text_bookmark_description_created_today
        // Subtracting one from the day of year also crosses year boundaries, so on 1 January the
        // check is against 31 December.
        day.add(Calendar.DAY_OF_YEAR, -1)
        if (sameDay(created, day)) return texts.text_bookmark_description_created_yesterday
        return texts.text_bookmark_description_created + " " + DateFormat.getDateInstance().format(created.time)
    }

    private fun sameDay(a: Calendar, b: Calendar): Boolean {
        // The copy puts a into the default time zone, so a Calendar stored in another zone is
        // compared by its local day.
        val local = Calendar.getInstance().apply { timeInMillis = a.timeInMillis }
        return local.get(Calendar.YEAR) == b.get(Calendar.YEAR) && local.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Each row gets a new drawable from the shared constant state instead of the single
     * RIDContainer instance; without a constant state, the original drawable is used.
     */
    private fun copy(drawable: Drawable): Drawable = drawable.constantState?.newDrawable() ?: drawable

    private inner class Adapter : BaseAdapter() {
        var items = listOf<IBookmark>()

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): IBookmark = items[position]

        /**
         * The id is the position in the filtered list, so it changes whenever the filter does.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val itemRIDs = rids.listItemRIDS
            // Recycled rows are rebound fully, including the more button's listener, so no row
            // keeps an earlier bookmark.
            val view = convertView ?: layoutInflater.inflate(itemRIDs.lst_bookmark_item, parent, false)
            val bookmark = getItem(position)
            view.findViewById<ImageView>(itemRIDs.lst_bookmark_item_img).setImageDrawable(
                copy(if (isAvailable(bookmark)) itemRIDs.img_bookmarks_on_blue else itemRIDs.img_bookmarks_on_grey))
            view.findViewById<TextView>(itemRIDs.lst_bookmark_item_text).text = bookmark.name
            view.findViewById<TextView>(itemRIDs.lst_bookmark_item_description).text = description(bookmark)
            val more = view.findViewById<ImageView>(itemRIDs.lst_bookmark_item_more)
            more.setImageDrawable(copy(itemRIDs.img_action_context_menu))
            more.setOnClickListener { showMore(it, bookmark) }
            return view
        }
    }

    companion object {
        const val KEY_INTENT_TYPE = "com.zenvozo.carrymap.bookmarks.show.BookmarksActivity.key_intent_type"
        const val KEY_INTENT_BOOKMARK = "com.zenvozo.carrymap.bookmarks.show.BookmarksActivity.key_intent_bookmark"
        private const val MENU_FILTER = 1
        private const val MENU_RENAME = 2
        private const val MENU_DELETE = 3
    }
}
