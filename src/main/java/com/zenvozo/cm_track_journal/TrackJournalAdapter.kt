/*
 * RecyclerView adapter for journal entries. Each holder is bound with its entry, whether it is the
 * last row, the current select-mode flag and the weak handler reference. Every change of list,
 * selection or mode replaces state and refreshes all rows with notifyDataSetChanged.
 */
package com.zenvozo.cm_track_journal

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

class TrackJournalAdapter(
    private val wViewHandler: WeakReference<ITrackJournalViewHandler>,
) : RecyclerView.Adapter<TrackJournalItemHolder>() {

    private var trackItemsList: List<TrackJournalData> = emptyList()
    private var _selectModeOn: Boolean = false

    val selectionModeOn get() = _selectModeOn

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TrackJournalItemHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.lst_tracks_journal_item, parent, false)
        return TrackJournalItemHolder(itemView)
    }

    override fun getItemCount(): Int = trackItemsList.size

    override fun onBindViewHolder(holder: TrackJournalItemHolder, position: Int) {
        holder.bind(
            trackItemsList[position],
            position == trackItemsList.lastIndex,
            _selectModeOn,
            wViewHandler,
        )
    }

    fun setSelection(isOn: Boolean) {
        // Mutates the shared TrackJournalData objects in place, so the caller's list sees the new
        // flags. The handler is then told that the whole list changed.
        trackItemsList.forEach { it.isSelected = isOn }
        wViewHandler.get()?.onSetAllSelected(trackItemsList, isOn)
        notifyDataSetChanged()
    }

    fun setSelectMode(isModeOn: Boolean) {
        _selectModeOn = isModeOn
        notifyDataSetChanged()
    }

    fun updateItems(list: List<TrackJournalData>) {
        trackItemsList = list
        notifyDataSetChanged()
    }
}
