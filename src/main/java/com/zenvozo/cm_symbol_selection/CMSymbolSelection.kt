/*
 * Shows a dialog with a grid of the given symbol models and passes the tapped one to a callback.
 * The layout is inflated, the grid is made visible with the progress bar hidden, and the adapter
 * is attached. The dialog is shown next, and only then is the click listener installed, because
 * the listener needs the shown dialog in order to dismiss it.
 */
package com.zenvozo.cm_symbol_selection

import android.app.AlertDialog
import android.view.View
import android.widget.GridView
import android.widget.ProgressBar

import com.zenvozo.cm_basic.BasicActivity

object CMSymbolSelection {
    fun present(activity: BasicActivity<*>, symbols: List<SymbolModel>, completion: (SymbolModel) -> Unit) {

        //create custom view
        val view = View.inflate(activity, R.layout.grid_symbol_view, null) ?: return
        val progressBar = view.findViewById<ProgressBar>(R.id.symbol_layout_progress_bar) ?: return
        val gridView = view.findViewById<GridView>(R.id.symbol_layout_grid_view) ?: return

        //create dialog
        val dialogBuilder = AlertDialog.Builder(activity).apply {
            setView(view)
        }

        gridView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        // set adapter to it
        val symbolAdapter = SymbolAdapter(activity, R.layout.grid_symbol_item, symbols)
        gridView.adapter = symbolAdapter
        val symbolAlert = dialogBuilder.show()
        gridView.setOnItemClickListener { _, _, position, _ ->
            val adapter = gridView.adapter
            val item = adapter?.getItem(position) ?: return@setOnItemClickListener
            // Taps on items that are not SymbolModel are ignored, and the dialog stays open.
            val selectedSymbol = (item as? SymbolModel) ?: return@setOnItemClickListener
            completion(selectedSymbol)
            symbolAlert?.dismiss()
        }

    }
}
