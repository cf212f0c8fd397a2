/*
 * Shows a modal chooser that lays out the given items in a grid of three per row and reports which
 * one the user tapped. show() builds the dialog, fills its vertical container with horizontal rows
 * made by the private helpers, and keeps the dialog in _dialog. A tap on an item calls the
 * listener and then dismisses through _dialog, and hide() does the same from outside.
 */
package com.zenvozo.cm_dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog

class ChooseMenuItemDialog<T: ChooseMenuItemDialog.IMenuItem> {
    /**
     * Set only at the end of show(), so item taps and hide() dismiss the most recently shown
     * dialog; it stays null until then.
     */
    private var _dialog: MaterialDialog? = null;
    private var _listener: IChooseMenuItemListener<T>? = null

    /**
     * Item taps read _listener when they happen, so a listener set after show() still gets the
     * selection.
     */
    var listener: IChooseMenuItemListener<T>?
        get() = _listener
        set(value) {
            _listener= value
        }

    fun show(context: Context, title: String = "", menuItemList: List<T> = listOf()){
        val dialog = MaterialDialog.Builder(context)
                .title(title)
                .customView(R.layout.dlg_choose_menu_item, true)
                .canceledOnTouchOutside(false).build()

        // The safe casts leave these null if the layout lacks the ids; then no rows are added and
        // the cancel button gets no handler.
        val lnrMain = dialog.findViewById(R.id.dlg_choose_menu_item_content_vertical) as? LinearLayout
        val btnCancel = dialog.findViewById(R.id.dlg_choose_menu_item_cancel) as? Button

        // Example: with 7 items, rows of 3 and 3 are flushed inside the loop with a spacer after
        // each, and the last item lands in the row added after the loop. With 6 items, that final
        // row is empty.
        var hor = getHorizontalLinearLayout(context)

        // three items per row, rows separated by a space
        for (i in 0 until menuItemList.size){
            hor.addView(getMenuItemView(context, menuItemList[i]))
            if((i+1)%3 == 0){
                lnrMain?.addView(hor)
                lnrMain?.addView(getSpace(context))
                hor = getHorizontalLinearLayout(context)
            }
        }
        lnrMain?.addView(hor)
        btnCancel?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        _dialog = dialog
    }

    /**
     * The height of 10 is in raw pixels, not density-independent units.
     */
    private fun getSpace(context: Context): Space {
        val space = Space(context)
        space.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 10)
        return space
    }

    private fun getHorizontalLinearLayout(context: Context): LinearLayout{

        val lnrH = LinearLayout(context)
        lnrH.orientation = LinearLayout.HORIZONTAL
        lnrH.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lnrH.gravity = Gravity.CENTER
        return lnrH
    }

    /**
     * Width 0 with weight 1 splits a row's width equally among its items, so a row holding only
     * one item stretches it across the full width.
     */
    private fun getMenuItemView(context: Context, menuItem: T): View {
        val view = LayoutInflater.from(context).inflate(R.layout.menu_item, null)

        val reportActivityLayoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        view.layoutParams = reportActivityLayoutParams

        val ivImg = view.findViewById(R.id.menu_item_image) as ImageView
        val txtLabel = view.findViewById(R.id.menu_item_text) as TextView
        ivImg.setImageDrawable(menuItem.image)
        txtLabel.text = menuItem.text
        // A null size keeps the text size from the item layout.
        menuItem.textSizeSP?.let {
            txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, it)
        }
        if(menuItem.wrapWidth){
            val llp = txtLabel.layoutParams
            llp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            txtLabel.layoutParams = llp
        }

        // The listener runs before the dismiss, so it is notified even though the dialog then
        // closes.
        view.setOnClickListener {
            _listener?.onMenuItemSelected(menuItem)
            _dialog?.dismiss()
        }

        return view
    }

    /**
     * Does nothing if show() was never called.
     */
    fun hide(){
        _dialog?.dismiss()
    }

    interface IChooseMenuItemListener<T: IMenuItem>{

        fun onMenuItemSelected(menuItem: T)
    }

    interface IMenuItem{

        val image: Drawable
        val text: String
        val textSizeSP: Float?
        val wrapWidth: Boolean
    }
}
