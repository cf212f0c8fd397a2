/*
 * Receives user events: item clicks, per-item and bulk selection, deleting the selection,
 * cancelling check mode, action menus, search, options-menu creation and state saving.
 * TrackJournalAdapter reports bulk selection through onSetAllSelected.
 */
package com.zenvozo.cm_track_journal

import android.os.Bundle
import android.view.View
import com.zenvozo.carrymap.controls.core.action.Action

interface ITrackJournalViewHandler {
    fun onActionClicked(item: TrackJournalData, action: Action)
    fun onItemClicked(guid: String)
    fun onItemSelected(item: TrackJournalData, isSelected: Boolean)
    fun onDeleteSelected()
    fun onCancelCheck()
    fun onShowMore(item: TrackJournalData, moreMenuAnchor: View)
    fun onOptionsMenuCreated()
    fun onSearch(query: String?)
    fun onSaveInstanceState(outState: Bundle)
    fun onSetAllSelected(items: List<TrackJournalData>, isAllSelected: Boolean)
}
