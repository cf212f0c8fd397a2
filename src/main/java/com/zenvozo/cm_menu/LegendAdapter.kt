package com.zenvozo.cm_menu

import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import com.zenvozo.ade.ui.screen.IActivity
import com.zenvozo.carrymap.controls.core.action.ActionsFactory
import com.zenvozo.carrymap.controls.ui.action.ActionMenu
import com.zenvozo.carrymap.controls.ui.action.listener.ActionListener
import com.zenvozo.carrymap.sdk.IObservable
import com.zenvozo.carrymap.sdk.IObserver
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.SimpleIconName

import java.util.Collections

/**
 * Adapter for legend collection
 */
open class LegendAdapter(
    val menu: CMMenu,
    private val actionsFactory: ActionsFactory<LegendLayerImpl>,
    private val onItemClick: (LegendLayerImpl) -> Unit,
    private val onItemLongClick: (LegendLayerImpl, View) -> Boolean
) :
    RecyclerView.Adapter<LegendAdapter.Holder>() {

    //contextual menu with actions
    private val actionMenu = ActionMenu<LegendLayerImpl>()

    //mutable collection of items
    private val _items = mutableListOf<LegendLayerImpl>()

    //default initialization
    init {
        // Row ids come from the hash of the layer source uid, so each layer keeps the same id
        // across reorders and rebinds. Two uids with equal hashes would share an id.
        setHasStableIds(true)
    }

    /**
     * Collection of items
     * Copy of collection! For change collection items use [swapItems], [clear], [remove], [add] or other methods
     */
    val collection
        get() = _items.toMutableList()

    /**
     * Set listener for any actions in context menu
     * @param listener is listener for action click events
     */
    fun setActionClickListener(listener: ActionListener<LegendLayerImpl>) {
        actionMenu.setActionListener(listener)
    }

    /**
     * Get unique identifier for item at [position]
     * @param position is position of item
     * @return result identifier
     */
    override fun getItemId(position: Int) = _items[position].source.uid.hashCode().toLong()

    /**
     * Get total count of items in collection
     * @return result count
     */
    override fun getItemCount() = _items.count()

    /**
     * Clear items collection
     */
    fun clear() {
        _items.clear()
        notifyDataSetChanged()
    }

    /**
     * Remove [layer] from collection
     * @param layer is item to remove from collection
     */
    fun remove(layer: LegendLayerImpl) {
        // The index is taken before removal because indexOf returns -1 once the layer is gone. An
        // absent layer changes nothing and sends no notification.
        val index = _items.indexOf(layer).takeIf { it != -1 }
        _items.remove(layer)
        index?.let(::notifyItemRemoved)
    }

    /**
     * Add new [layer] to collection
     * @param layer is item to add to collection
     */
    fun add(layer: LegendLayerImpl) {
        _items.add(layer)
        // After the add, lastIndex is the new item's position. For example, size 3 becomes 4 and
        // position 3 is notified.
        notifyItemInserted(_items.lastIndex)
    }

    /**
     * Add new [layer] to collection in [position]
     * @param layer  is item to add to collection
     * @param position is position to add in collection
     */
    fun insert(layer: LegendLayerImpl, position: Int) {
        // The position must be within 0..size. Otherwise add throws before any notification is
        // sent.
        _items.add(position, layer)
        notifyItemInserted(position)
    }

    /**
     * Swap items in collection between [fromPosition] and [toPosition] positions
     * @param fromPosition is start position to swap
     * @param toPosition is finish position to swap
     */
    fun swapItems(fromPosition: Int, toPosition: Int) {
        // Both positions must be valid indices, or Collections.swap throws.
        Collections.swap(_items, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Configure [holder] to listen user clicks
     * @param holder is holder for configuration
     * @param item is associated with [holder] item in collection
     */
    private fun setListeners(holder: Holder, item: LegendLayerImpl) {
        holder.visibilityCheckBox.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            if (item.isVisible != isChecked) {
                // The event is logged and visibility written only on a real change, so setting the
                // same state again does nothing.
                CMBasic.logEvent("menu_click_layer_visible")
               item.isVisible = isChecked
            }
        }
        holder.actionImageButton.setOnClickListener { view ->
            val actions = actionsFactory.create(item)
            CMBasic.logEvent("menu_click_layer_three_dots")
            // If the context is not an IActivity, null is passed.
            actionMenu.show(view.context as? IActivity,item,actions, view, false)

        }
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
        holder.itemView.setOnLongClickListener {
            onItemLongClick(item, holder.itemView)
        }
    }

    /**
     * Release subscriptions of holders attached to [childViews]
     * @param childViews is views whose holders are destroyed
     */
    fun onDestroy(childViews: List<View>) {
        // Observers registered on layers hold references to these views. Views whose tag is not a
        // Holder are skipped.
        childViews.forEach {
            (it.tag as? Holder)?.titleSubscription?.unsubscribe()
            (it.tag as? Holder)?.titleSubscription = null
            (it.tag as? Holder)?.descriptionSubscription?.unsubscribe()
            (it.tag as? Holder)?.descriptionSubscription = null
        }
    }

    /**
     * Invoke when needs to create view holder (view)
     * @param parent is parent view for view holder
     * @param viewType is view type
     * @return result holder for collection element
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.lst_legend, parent, false)
        return  Holder(view,menu)
    }

    /**
     * Invoke when needs to configure [holder] for show [position] item in collection
     * @param holder is holder for configuration
     * @param position is position of item in collection
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = _items[position]
        // This must run before setListeners. It clears the recycled holder's listener before
        // changing isChecked, and setListeners then installs the listener for this item.
        onLoadContent(holder, item, position)
        setListeners(holder, item)
    }

    fun setAll(layers: List<LegendLayerImpl>) {
        _items.clear()
        _items.addAll(layers)
        notifyDataSetChanged()
    }

    private fun onLoadContent(holder: Holder, item: LegendLayerImpl, position: Int) {
        val layer = item.mapLayer
        // The checkbox is shown only for a loaded layer with a renderer. Otherwise the
        // not-available image takes its place.
        if (item.isLoad() && layer?.mapRenderer != null) {
            // Without this, setting isChecked below would fire the listener left from the item
            // previously bound to this holder and change that item's visibility.
            holder.visibilityCheckBox.setOnCheckedChangeListener { _, _ -> }
            holder.notAvailableLayerView.visibility = View.GONE
            holder.visibilityCheckBox.visibility = View.VISIBLE
            holder.visibilityCheckBox.tag = position
            holder.visibilityCheckBox.isChecked = item.isVisible
        } else {
            holder.visibilityCheckBox.visibility = View.GONE
            holder.notAvailableLayerView.visibility = View.VISIBLE
        }
        // Each subscribe call first drops the subscription of the previous item bound to this
        // holder.
        holder.subscribeToTitle(item)
        holder.subscribeToDescription(item)
        setAction(holder,item,position)

    }

    private fun setAction(holder: Holder, item: LegendLayerImpl, position: Int) {
        if (actionsFactory.isExist(item)) {
            holder.actionImageButton.tag = position
            holder.actionImageButton.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so rows without actions stay
            // aligned.
            holder.actionImageButton.visibility = View.INVISIBLE
        }
    }

    /**
     * Container with view components for [LegendAdapter]
     */
    class Holder(
        rootView: View,
        menu: CMMenu
    ) : RecyclerView.ViewHolder(rootView) {

        var descriptionSubscription: IObservable.ISubscription? = null
        var titleSubscription: IObservable.ISubscription? = null

        val visibilityCheckBox = rootView.findViewById<AppCompatCheckBox>(R.id.lst_legend_chk_visibility)
        val notAvailableLayerView = rootView.findViewById<ImageView>(R.id.lst_legend_not_available_layer_view)
        val labelTextView = rootView.findViewById<TextView>(R.id.lst_legend_txt_label)
        val descriptionTextView = rootView.findViewById<TextView>(R.id.lst_legend_txt_description)
        val actionImageButton = rootView.findViewById<ImageButton>(R.id.lst_legend_btn_action)

        init {
            rootView.tag = this
            notAvailableLayerView.setImageDrawable(menu.imgErrorLayer)
            visibilityCheckBox.setButtonDrawable(StateListDrawable().also { drawable ->
                drawable.addState(
                    intArrayOf(android.R.attr.state_checked),
                    SimpleIconName.img_checkbox_on.legend(IconStyle.MARKED)
                )
                // The empty state set matches any state, so it must be added after the checked
                // state. StateListDrawable uses the first matching entry.
                drawable.addState(
                    IntArray(0),
                    SimpleIconName.img_checkbox_on.legend(IconStyle.DISABLED)
                )
            })
            actionImageButton.setImageDrawable(SimpleIconName.img_action_context_menu.legend())
            // This keeps the button from taking focus away from the row.
            actionImageButton.isFocusable = false
            actionImageButton.isFocusableInTouchMode = false
        }

        fun subscribeToTitle(item: LegendLayerImpl) {
            titleSubscription?.unsubscribe()
            titleSubscription = item.subscribeToTitle(object : IObserver<String> {
                override fun onNext(next: String, previous: String) {
                    // The update is posted because views may only be changed on the main thread.
                    val mainHandle = Handler(Looper.getMainLooper())
                    mainHandle.post {
                        labelTextView.text = next
                    }
                }
            })
        }

        fun subscribeToDescription(item: LegendLayerImpl) {
            descriptionSubscription?.unsubscribe()
            descriptionSubscription = item.subscribeToDescription(object : IObserver<String> {
                override fun onNext(next: String, previous: String) {
                    // The update is posted because views may only be changed on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        // An empty description hides the view instead of showing a blank line.
                        if (next.isEmpty()) {
                            descriptionTextView.visibility = View.GONE
                        } else {
                            descriptionTextView.visibility = View.VISIBLE
                            descriptionTextView.text = next
                        }
                    }
                }
            })
        }
    }
}
