/*
 * Screen contract: redraw the list, deliver a fetched track, show an item's actions at an anchor
 * view, hide the bottom bar and report selection state.
 */
package com.zenvozo.cm_track_journal

import android.view.View
import com.zenvozo.carrymap.controls.core.action.Actions
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput

interface ITrackJournalView {
    fun updateItems(items: List<TrackJournalData>)
    fun setResult(result: StorageOutput)
    fun showMore(item: TrackJournalData, anchor: View, actions: Actions)
    fun hideBottomBar()
    fun updateCheckedItemsState(state: CheckedItemsState)
}
