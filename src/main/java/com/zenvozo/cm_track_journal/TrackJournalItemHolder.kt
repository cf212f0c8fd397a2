/*
 * Binds one TrackJournalData to a row and routes its events to the view handler through a weak
 * reference, so taps do nothing once the handler is gone. The row icon comes from the track type,
 * and the divider is dropped on the last row. The select-mode flag is captured at bind time, so a
 * row's tap and long-tap behaviour changes only when it is bound again.
 */
package com.zenvozo.cm_track_journal

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_icons.SimpleIconName
import java.lang.ref.WeakReference

/**
 * A track row: its type, its name and a more button; in select mode a check box instead of the
 * button, and a tap checks the row. A long tap starts selecting with this row.
 */
class TrackJournalItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val checkBox = itemView.findViewById<CheckBox>(R.id.lst_tracks_journal_item_chk)
    private val image = itemView.findViewById<ImageView>(R.id.lst_tracks_journal_item_img)
    private val name = itemView.findViewById<TextView>(R.id.lst_tracks_journal_item_txt_name)
    private val more = itemView.findViewById<ImageView>(R.id.lst_tracks_journal_item_img_more)
    private val divider = itemView.findViewById<View>(R.id.lst_tracks_journal_item_divider)

    fun bind(
        item: TrackJournalData,
        isLast: Boolean,
        selectModeOn: Boolean,
        wViewHandler: WeakReference<ITrackJournalViewHandler>
    ) {
        name.text = item.name
        image.setImageDrawable(
            when (item.trackType) {
                TrackJournalData.TrackGeometryType.LINE -> MapIconName.img_map_track_line.cell()
                TrackJournalData.TrackGeometryType.POLYGON -> MapIconName.img_map_track_polygon.cell()
            }
        )
        divider.visibility = if (isLast) View.GONE else View.VISIBLE
        // The listener is removed first so that setting isChecked on a recycled row doesn't report
        // a selection change for this item.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = item.isSelected
        checkBox.visibility = if (selectModeOn) View.VISIBLE else View.GONE
        checkBox.setOnCheckedChangeListener { _, isChecked -> wViewHandler.get()?.onItemSelected(item, isChecked) }
        more.visibility = if (selectModeOn) View.GONE else View.VISIBLE
        more.setImageDrawable(SimpleIconName.img_action_more_show.cell())
        more.setOnClickListener { wViewHandler.get()?.onShowMore(item, it) }
        itemView.setOnClickListener {
            // In select mode the tap toggles the box, and the box's listener reports the change.
            // Otherwise the tap opens the track.
            if (selectModeOn) checkBox.toggle() else wViewHandler.get()?.onItemClicked(item.guid)
        }
        itemView.setOnLongClickListener {
            if (!selectModeOn) wViewHandler.get()?.onItemSelected(item, true)
            // The long tap is always consumed, even in select mode, where it does nothing.
            true
        }
    }
}
