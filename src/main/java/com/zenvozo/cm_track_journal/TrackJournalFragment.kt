/*
 * This is the Android view side of the track journal. Once the views are found, it builds the
 * presenter from a repository over the application's storage input, an interactor and a router,
 * and it builds an adapter that calls back into that presenter. Row taps, the select-all box, the
 * delete and cancel buttons, the search field and the more menu all forward to the presenter,
 * which drives this fragment through ITrackJournalView. The presenter is disposed and dropped when
 * the view is destroyed, so the forwarding listeners then do nothing.
 */
package com.zenvozo.cm_track_journal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.carrymap.controls.core.action.Actions
import com.zenvozo.carrymap.controls.ui.action.ActionMenu
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_basic.CMBasic
import java.lang.ref.WeakReference

/**
 * The list of recorded tracks: search, select and delete; a chosen track is the activity's result
 * (StorageOutput under KEY_INTENT_OUTPUT).
 */
@Layout(layoutName = "frg_tracks_journal", optionsMenuName = "frg_tracks_journal")
class TrackJournalFragment : BasicFragment<BasicActivity<CMBasic.Application<*, *>>>(), ITrackJournalView {

    companion object {
        val TAG: String = TrackJournalFragment::class.java.name
        /**
         * Intent extra key of the chosen StorageOutput in the result set by setResult.
         */
        const val KEY_INTENT_OUTPUT = "TrackJournalFragment.key_intent_output"
    }

    private var presenter: TrackJournalPresenter? = null
    private var adapter: TrackJournalAdapter? = null
    private var listView: RecyclerView? = null
    private var emptyView: View? = null
    private var bottomBar: View? = null
    private var selectAllBox: CheckBox? = null
    /**
     * Created with the fragment, so onSetListeners can attach its listener before any menu is
     * shown.
     */
    private val actionMenu = ActionMenu<TrackJournalData>()

    override fun onFindViews() {
        super.onFindViews()
        listView = findViewById(R.id.frg_tracks_journal_list) as RecyclerView
        listView?.layoutManager = LinearLayoutManager(context)
        emptyView = findViewById(R.id.frg_tracks_journal_txt_empty)
        bottomBar = findViewById(R.id.frg_tracks_journal_bottom_bar)
        selectAllBox = findViewById(R.id.frg_tracks_journal_chk_all) as CheckBox
    }

    override fun onPostFindViews(savedInstanceState: Bundle?) {
        super.onPostFindViews(savedInstanceState)
        // Runs after onFindViews, so listView exists when the adapter is attached.
        // savedInstanceState lets the presenter restore its search query.
        val repository = TrackJournalRepository(TrackJournalUtils.getStorageInput(castActivity.castApplication))
        val presenter = TrackJournalPresenter(
            WeakReference(this),
            TrackJournalInteractor(repository),
            TrackJournalRouter(WeakReference(castActivity)),
            savedInstanceState
        )
        this.presenter = presenter
        adapter = TrackJournalAdapter(WeakReference(presenter))
        listView?.adapter = adapter
    }

    override fun onSetListeners() {
        super.onSetListeners()
        actionMenu.setActionListener { item, action -> presenter?.onActionClicked(item, action) }
        // Reads isChecked after the click has toggled it, so the adapter gets the state the user
        // just chose.
        selectAllBox?.setOnClickListener { adapter?.setSelection(selectAllBox?.isChecked == true) }
        findViewById(R.id.frg_tracks_journal_btn_delete).setOnClickListener { presenter?.onDeleteSelected() }
        findViewById(R.id.frg_tracks_journal_btn_cancel).setOnClickListener { presenter?.onCancelCheck() }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        (menu.findItem(R.id.menu_btn_search)?.actionView as? SearchView)?.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submit and each keystroke both refilter, so the list follows the text as it
                    // is typed.
                    presenter?.onSearch(query)
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    presenter?.onSearch(newText)
                    return true
                }
            })
        presenter?.onOptionsMenuCreated()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter stores only its search query; the selection is not part of the saved
        // state.
        presenter?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Ends the interactor subscription before the view goes, so later list reloads don't reach
        // a destroyed view.
        presenter?.dispose()
        presenter = null
        super.onDestroyView()
    }

    override fun updateItems(items: List<TrackJournalData>) {
        adapter?.updateItems(items)
        // The empty text follows the filtered list, so a query with no match also shows it.
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun setResult(result: StorageOutput) {
        // Does nothing once the fragment is detached; otherwise the activity finishes with
        // RESULT_OK and the track.
        val activity = activity ?: return
        activity.setResult(Activity.RESULT_OK, Intent().putExtra(KEY_INTENT_OUTPUT, result))
        activity.finish()
    }

    override fun showMore(item: TrackJournalData, anchor: View, actions: Actions) {
        actionMenu.show(castActivity, item, actions, anchor, false)
    }

    override fun hideBottomBar() {
        bottomBar?.visibility = View.GONE
        // Leaving select mode hides the check boxes in every row; the presenter clears the item
        // flags itself.
        adapter?.setSelectMode(false)
    }

    /**
     * Any checked row shows the bar and the check boxes; the bar stays while nothing is checked,
     * until cancel or an empty list.
     */
    override fun updateCheckedItemsState(state: CheckedItemsState) {
        when (state) {
            CheckedItemsState.ALL, CheckedItemsState.SOME -> {
                bottomBar?.visibility = View.VISIBLE
                // Select mode is switched on only on the change, e.g. by the first long tap, not
                // again for each further checked row.
                if (adapter?.selectionModeOn == false) adapter?.setSelectMode(true)
            }
            CheckedItemsState.NONE -> Unit
            CheckedItemsState.EMPTY_LIST -> hideBottomBar()
        }
        // Only ALL checks the select-all box; SOME, NONE and EMPTY_LIST all clear it.
        selectAllBox?.isChecked = state == CheckedItemsState.ALL
    }
}
