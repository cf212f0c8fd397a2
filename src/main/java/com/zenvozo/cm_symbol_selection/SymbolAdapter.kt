/*
 * Fills grid cells for an ArrayAdapter of SymbolModel, inflating layoutRes when no view is
 * recycled and drawing each item's bitmap from BitmapUtils into grid_symbol_item_image.
 */
package com.zenvozo.cm_symbol_selection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

/**
 * Grid cells of symbol thumbnails; the item layout holds an ImageView grid_symbol_item_image.
 */
class SymbolAdapter(context: Context, private val layoutRes: Int, symbols: List<SymbolModel>) :
    ArrayAdapter<SymbolModel>(context, layoutRes, symbols) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)
        val imageView = view.findViewById<ImageView>(R.id.grid_symbol_item_image)
        // A null item sets a null bitmap, clearing the image so a recycled cell does not keep an
        // old picture.
        imageView.setImageBitmap(getItem(position)?.let { BitmapUtils.getBitmap(it, context) })
        return view
    }
}
