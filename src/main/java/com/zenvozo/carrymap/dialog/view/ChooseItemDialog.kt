package com.zenvozo.carrymap.dialog.view

import android.app.Activity
import androidx.annotation.StringRes
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.dialog.model.ChooseItem
import com.zenvozo.carrymap.dialog.presenter.ChooseItemListener

/**
 * A list of choices with a cancel button. Choosing an item hands its type to the listener, which is
 * read at that moment, so it may be set after showDialog. onDone runs only when the dialog closes
 * without a choice.
 */
class ChooseItemDialog {

    private var listener: ChooseItemListener? = null

    fun setListener(listener: ChooseItemListener?) {
        this.listener = listener
    }

    fun showDialog(
        activity: Activity,
        title: String?,
        message: String?,
        items: List<ChooseItem>,
        @StringRes cancelRID: Int,
        onDone: (() -> Unit)? = null
    ) {
        var chosen = false
        val builder = MaterialDialog.Builder(activity)
            .items(items.map { it.name })
            .itemsCallback { _, _, position, _ ->
                chosen = true
                listener?.onItemSelected(items[position].type)
            }
            .negativeText(cancelRID)
            .dismissListener { if (!chosen) onDone?.invoke() }
        if (!title.isNullOrEmpty()) builder.title(title)
        if (!message.isNullOrEmpty()) builder.content(message)
        builder.show()
    }
}
