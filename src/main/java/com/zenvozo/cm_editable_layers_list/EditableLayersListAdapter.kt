/*
 * Shows one RecyclerView row per EditableLayersListEntity.Item, followed by one footer row with
 * add-from-data and create-new actions. Every tap is forwarded to the weakly held handler and is
 * dropped once the handler is gone. A selected row shows a check whose style and tap depend on
 * isSelectedDone, and shows the settings icon only for an existing layer. The row for a new layer
 * is an editable EditText, which is remembered in textView, while other rows treat a text tap as
 * an item click. Holders are recycled, so every bind resets visibility, focus and listeners in
 * both branches.
 */
package com.zenvozo.cm_editable_layers_list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.SimpleIconName
import java.lang.ref.WeakReference

class EditableLayersListAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {

        /**
         * This only has to differ from the default view type 0 that super returns for item rows.
         */
        const val FOOTER_TYPE = 2

    }

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val checkView: ImageView = itemView.findViewById(R.id.editable_layers_list_item_check)

        val textView: EditText = itemView.findViewById(R.id.editable_layers_list_item_text)

        val settingsView: ImageView = itemView.findViewById(R.id.editable_layers_list_item_settings)

        val layout: View = itemView.findViewById(R.id.editable_layers_list_item_layout)

        init {
            settingsView.setImageDrawable(SimpleIconName.img_menu_action_layer_properties.cell())
        }

    }

    class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val addFromData: View = itemView.findViewById(R.id.editable_layers_list_add)

        val createNew: View = itemView.findViewById(R.id.editable_layers_list_create)

        init {

            addFromData.findViewById<ImageView>(R.id.editable_layers_list_add_image).setImageDrawable(SimpleIconName.img_layers_list_add.cell())

            createNew.findViewById<ImageView>(R.id.editable_layers_list_create_image).setImageDrawable(SimpleIconName.img_layers_list_create.cell())

        }

    }

    /**
     * Set from outside. While it is null or cleared, all taps do nothing.
     */
    var handler: WeakReference<IEditableLayersListViewHandler>? = null

    var items: List<EditableLayersListEntity.Item> = listOf()

    /**
     * Points to the EditText of the most recently bound new-layer row.
     */
    var textView: WeakReference<EditText>? = null

    /**
     * Positions 0 to size-1 are items, and position size is the footer. For example, with 3 items
     * the count is 4 and position 3 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < items.size) {
            return super.getItemViewType(position)
        }
        return FOOTER_TYPE

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == FOOTER_TYPE) {

            return FooterHolder(LayoutInflater.from(parent.context).inflate(R.layout.editable_layers_list_footer, parent, false))

        }

        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.editable_layers_list_item, parent, false))

    }

    // One extra row for the footer
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The footer listeners are set again on each bind, which replaces any earlier ones.
        if (holder is FooterHolder) {

            holder.addFromData.setOnClickListener {

                handler?.get()?.editableLayersListViewAddFromDataDidTap()

            }

            holder.createNew.setOnClickListener {

                handler?.get()?.editableLayersListViewCreateNewDidTap()

            }

        }

        // A footer holder stops here, so items[position] below is only read for positions below
        // items.size.
        if (holder !is ItemHolder) {
            return
        }

        val item = items[position]
        val isNewLayer = item.layerData is EditableLayersListEntity.Item.LayerData.New

        // The settings icon is hidden for a New layer, because it holds only a name and has no
        // GPKGMapLayer yet.
        if (item.isSelected) {
            holder.settingsView.visibility = if (isNewLayer)
                View.GONE
            else
                View.VISIBLE

            // Done shows a marked check that ignores taps. Not done shows a disabled check whose
            // tap sends this row's current text, as typed, to editableLayersListDoneDidTap.
            if (item.isSelectedDone) {

                holder.checkView.setImageDrawable(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED))
                holder.checkView.setOnClickListener(null)

            } else {

                holder.checkView.setImageDrawable(SimpleIconName.img_checkbox_on.cell(IconStyle.DISABLED))

                holder.checkView.setOnClickListener {

                    handler?.get()?.editableLayersListDoneDidTap(holder.textView.text.toString())

                }

            }

            holder.checkView.visibility = View.VISIBLE

        } else {

            // INVISIBLE keeps the check's space, so the text stays aligned with selected rows. The
            // listener is cleared in case this holder was bound to a selected row before.
            holder.checkView.setImageDrawable(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED))
            holder.checkView.visibility = View.INVISIBLE
            holder.checkView.setOnClickListener(null)
            holder.settingsView.visibility = View.GONE

        }

        // Rebinding replaces any unsaved typed text with item.name.
        holder.textView.setText(item.name)

        // Only a New row is editable. An existing row is made unfocusable, so a tap on its text
        // reaches the click listener instead of opening the keyboard.
        if (isNewLayer) {

            holder.textView.isFocusable = true
            holder.textView.isFocusableInTouchMode = true

            holder.textView.setOnClickListener(null)

            textView = WeakReference(holder.textView)

        } else {
            // Focus is cleared before focusability is turned off, so a recycled holder that was
            // showing a new-layer row does not keep input focus.
            holder.textView.clearFocus()

            holder.textView.isFocusable = false
            holder.textView.isFocusableInTouchMode = false

            holder.textView.setOnClickListener {

                handler?.get()?.editableLayersListItemDidClick(item)

            }

        }


        // Returning true consumes every editor action, but only IME_ACTION_DONE forwards the text.
        // This is the same path as tapping the undone check.
        holder.textView.setOnEditorActionListener { v, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                handler?.get()?.editableLayersListDoneDidTap(v.text.toString())

            }

            true

        }

        holder.layout.setOnClickListener {

            handler?.get()?.editableLayersListItemDidClick(item)

        }

        // This is set on every row, but the icon is only visible on a selected existing layer.
        holder.settingsView.setOnClickListener {

            handler?.get()?.editableLayersListSettingsDidClick(item)

        }

    }

}
