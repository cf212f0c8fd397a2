/*
 * Shows the editable layers list as a RecyclerView fed from accessory.uiData and forwards user
 * actions to a handler built by EditableLayersList.Builder. Views and adapter are bound in
 * onFindViews; the handler is then created in onPostFindViews and told the view loaded, so handler
 * callbacks can count on a ready list. Each reload swaps in a fresh item snapshot, then a 500 ms
 * timer focuses the adapter's current text field on the main thread and shows the keyboard. A
 * single progress dialog is created lazily and reused.
 */
package com.zenvozo.cm_editable_layers_list

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_icons.DefaultIcons
import com.zenvozo.cm_icons.IconSize

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

/**
 * Editable layers list fragment
 */
@Layout(layoutName = "editable_layers_list")
class EditableLayersListFragment : 
    BasicFragment<BasicActivity<*>>(),
    IEditableLayersListView {

    private var listView: RecyclerView? = null
    private var keyboardTimer: Timer? = null

    private var progressDialog: MaterialDialog? = null

    /**
     * Handler
     */
    var handler: IEditableLayersListViewHandler? = null

    /**
     * Accessory
     */
    val accessory = EditableLayersList.Accessory()

    /**
     * Adapter
     */
    private val adapter = EditableLayersListAdapter()

    /**
     * On find view's
     */
    override fun onFindViews() {
        super.onFindViews()
        // A safe cast leaves listView null when the view is not a RecyclerView; every later use is
        // null-safe.
        listView = findViewById(R.id.editable_layers_list_table) as? RecyclerView
        val layoutManager = LinearLayoutManager(context)
        listView?.layoutManager = layoutManager
        listView?.adapter = adapter
    }

    /**
     * On stop
     */
    override fun onStop() {
        super.onStop()
        // The adapter keeps the text field only as a weak reference; the keyboard is hidden only
        // while that field still holds focus.
        val textView = adapter.textView?.get()
        if (textView != null && castActivity.currentFocus == textView) {
            castActivity.keyboardUtils.hide()
        }
    }

    /**
     * On destroy
     */
    override fun onDestroy() {
        // Cancelling stops a pending focus task from touching views after the fragment is gone.
        keyboardTimer?.cancel()
        keyboardTimer = null
        super.onDestroy()
    }

    /**
     * On set listeners
     */
    override fun onSetListeners() {
        super.onSetListeners()

        // The icon is applied only when the view is an ImageView, while the tap listener is
        // attached regardless of its type.
        val backImage =
            findViewById(R.id.editable_layers_list_back)
        (backImage as? ImageView)?.setImageDrawable(
            DefaultIcons.marked_arrow(
                true,
                IconSize.ACTION
            )
        )
        backImage.setOnClickListener {
            handler?.editableLayersListViewBackDidTap()
        }
    }

    /**
     * On post find views
     */
    override fun onPostFindViews(savedInstanceState: Bundle?) {
        super.onPostFindViews(savedInstanceState)
        val handler = EditableLayersList.Builder().createViewHandler(this, accessory)
        this.handler = handler
        // The adapter gets a weak reference, so it does not keep the handler alive on its own.
        this.adapter.handler = WeakReference(handler)
        this.handler?.editableLayersListViewDidLoad()
    }

    /**
     * Get editable layers list fragment
     */
    override val editableLayersListFragment: BasicFragment<*>
        get() = this

    /**
     * Editable layers list reload
     */
    override fun editableLayersListReload() {
        // Dropping the old field reference keeps the delayed task below from focusing a view bound
        // to the previous data.
        adapter.textView = null
        // toList copies the items, so later changes to uiData do not reach the adapter until the
        // next reload.
        adapter.items = accessory.uiData.items.toList()
        adapter.notifyDataSetChanged()

        // Focus the edited text field and show the keyboard once the list has been laid out
        keyboardTimer?.cancel()
        // A second reload within 500 ms cancels the first task, so only the last one focuses a
        // field.
        keyboardTimer = Timer()
        keyboardTimer?.schedule(
            object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's background thread, so the view work is posted
                    // to the main looper.
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        adapter.textView?.get()?.let {
                            it.requestFocus()
                            castActivity.keyboardUtils.show()
                        }
                    }
                }
            },
            500
        )
    }

    /**
     * Editable layers list view set progress hidden
     */
    override fun editableLayersListViewSetProgressHidden(progressHidden: Boolean) {
        if (progressHidden) {
            // cancel only dismisses the dialog; the instance is kept and shown again later.
            progressDialog?.cancel()
        } else {
            // Without a context (fragment detached) no dialog is shown.
            val context = context ?: return
            if (progressDialog != null) {
                progressDialog?.show()
            } else {
                // Indeterminate and not cancelable, so only a later call with progressHidden true
                // closes it.
                progressDialog = MaterialDialog.Builder(context)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .cancelable(false)
                    .show()
            }
        }
    }
}
