/*
 * Subscribes to the interactor at construction and keeps the full list in allItems. Each update
 * keeps the selection of items whose guid is still present, then refilters. shownItems is allItems
 * filtered by a case-insensitive substring match on the trimmed query, and every checked-state
 * decision is made on shownItems. Deletions go through the router's confirmation and then the
 * interactor, whose reload comes back through the subscription. dispose ends the subscription.
 */
package com.zenvozo.cm_track_journal

import android.os.Bundle
import android.view.View
import com.zenvozo.carrymap.controls.core.action.Action
import com.zenvozo.carrymap.controls.core.action.Actions
import com.zenvozo.carrymap.controls.core.action.model.DeleteFeaturesAction
import com.zenvozo.carrymap.sdk.IObserver
import com.zenvozo.cm_icons.SimpleIconName
import java.lang.ref.WeakReference

/**
 * Keeps the journal's items, the search query and the selection; the view shows the items that
 * match the query.
 */
class TrackJournalPresenter(
    private val wView: WeakReference<ITrackJournalView>,
    private val interactor: ITrackJournalInteractor,
    private val router: TrackJournalRouter,
    savedInstanceState: Bundle?
) : ITrackJournalViewHandler, DeleteFeaturesAction.Handler<TrackJournalData> {

    private var allItems: List<TrackJournalData> = emptyList()
    private var shownItems: List<TrackJournalData> = emptyList()
    /**
     * Restored from saved state. allItems starts empty, so the first list comes from the
     * subscription.
     */
    private var query: String? = savedInstanceState?.getString(KEY_QUERY)

    private val subscription = interactor.subscribeAllItems(object : IObserver<Array<TrackJournalData>> {
        override fun onNext(next: Array<TrackJournalData>, previous: Array<TrackJournalData>) {
            // Items still in the journal stay selected.
            val selected = allItems.filter { it.isSelected }.map { it.guid }.toSet()
            // Selection flags live on the item objects. If a and b were selected and the new array
            // holds b and c, only b ends up selected.
            allItems = next.onEach { it.isSelected = it.guid in selected }.toList()
            updateShownItems()
        }
    })

    fun dispose() {
        subscription.unsubscribe()
    }

    private fun updateShownItems() {
        val text = query?.trim().orEmpty()
        // The query " tr " becomes "tr" and matches "Track 1" and "Street"; an empty or blank
        // query shows everything.
        shownItems = if (text.isEmpty()) allItems else allItems.filter { it.name.contains(text, true) }
        wView.get()?.updateItems(shownItems)
        wView.get()?.updateCheckedItemsState(checkedItemsState())
    }

    private fun checkedItemsState(): CheckedItemsState {
        // Counts only visible rows: with 3 shown and 3 selected the state is ALL, even if hidden
        // items are unselected.
        val count = shownItems.count { it.isSelected }
        return when {
            shownItems.isEmpty() -> CheckedItemsState.EMPTY_LIST
            count == 0 -> CheckedItemsState.NONE
            count == shownItems.size -> CheckedItemsState.ALL
            else -> CheckedItemsState.SOME
        }
    }

    private fun clearSelection() {
        // Clears every item, hidden ones too, not just the shown rows.
        allItems.forEach { it.isSelected = false }
        wView.get()?.hideBottomBar()
    }

    override fun onActionClicked(item: TrackJournalData, action: Action) {
        action.perform(this, item)
    }

    override fun onDeleteFeaturesAction(item: TrackJournalData) {
        // The track is removed only after the user confirms; the new list arrives through the
        // subscription.
        router.presentDeleteQuestion(false) { isForSure ->
            if (isForSure) interactor.removeItem(item.guid)
        }
    }

    /**
     * The chosen track goes back to the map as the screen's result.
     */
    override fun onItemClicked(guid: String) {
        // Only a success sets the result; a failure leaves the screen open.
        interactor.getItem(guid) { result ->
            result.onSuccess { wView.get()?.setResult(it) }
        }
    }

    override fun onItemSelected(item: TrackJournalData, isSelected: Boolean) {
        item.isSelected = isSelected
        wView.get()?.updateCheckedItemsState(checkedItemsState())
    }

    override fun onDeleteSelected() {
        // The snapshot is taken before the dialog, so only rows that are visible and checked now
        // get deleted.
        val selected = shownItems.filter { it.isSelected }
        if (selected.isEmpty()) return
        // The flag passed is true when more than one track is selected.
        router.presentDeleteQuestion(selected.size > 1) { isForSure ->
            if (isForSure) {
                // Each removal queues its own reload on the serial background thread.
                selected.forEach { interactor.removeItem(it.guid) }
                clearSelection()
            }
        }
    }

    override fun onCancelCheck() {
        clearSelection()
    }

    override fun onShowMore(item: TrackJournalData, moreMenuAnchor: View) {
        val actions = Actions()
        // The more menu holds a single delete action; onActionClicked performs it with this
        // presenter as the handler.
        actions.add(DeleteFeaturesAction(SimpleIconName.img_action_delete.action(), R.string.action_delete))
        wView.get()?.showMore(item, moreMenuAnchor, actions)
    }

    override fun onOptionsMenuCreated() {
        wView.get()?.updateCheckedItemsState(checkedItemsState())
    }

    override fun onSearch(query: String?) {
        this.query = query
        updateShownItems()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_QUERY, query)
    }

    override fun onSetAllSelected(items: List<TrackJournalData>, isAllSelected: Boolean) {
        // Ignores its arguments and recomputes the state from the current item flags.
        wView.get()?.updateCheckedItemsState(checkedItemsState())
    }

    companion object {
        private const val KEY_QUERY = "TrackJournalPresenter.key_query"
    }
}
