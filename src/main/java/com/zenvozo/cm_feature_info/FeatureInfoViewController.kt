/*
 * The expected call order is onFinishInflate, then setupHeader and setupCoordinatesView, then
 * reload and reloadMenuItems. Each view field stays null until its setup call, and the steps that
 * need it are skipped until then. Only the handler field here holds the handler strongly. The
 * adapters and listeners reach it through one shared WeakReference, and each click is forwarded to
 * it with a null check.
 */
package com.zenvozo.cm_feature_info

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.carrymap.sdk.view.identify.IdentifyView
import com.zenvozo.cm_geodatabase.TextType

import java.lang.ref.WeakReference

/**
 * The body shared by the feature info and feature creation panels: field list, attachments strip,
 * menu row, geometry parameters and coordinates bar. The owning view hands over its views and
 * handler in onFinishInflate; reload fills them from the accessory's source.
 */
class FeatureInfoViewController<H : IFeatureInfoViewHandler>(val accessory: FeatureInfo.IAccessory) {

    /**
     * Null until onFinishInflate, so taps arriving before then do nothing.
     */
    var handler: H? = null
        private set

    /**
     * Filled by reload from the source's geometry params; its text listener gets the weak handler
     * in onFinishInflate.
     */
    val geometryParamsUI = GeometryParamsUI()

    /**
     * The groups from the latest reload; empty before the first one or when the source has no
     * field contents.
     */
    var content: List<FeatureInfoGroup> = emptyList()
        private set

    /**
     * The header view holding the object name, symbol and attachments; null until setupHeader.
     */
    var attachmentsParent: View? = null
        private set

    /** The view holding the object name, symbol and subtitle (the short content or the header). */
    private var headerParent: View? = null
    /**
     * Holds the name field content and the name view, and is also the view's TextWatcher.
     */
    private val nameListener = ObjectUI.TextListener()

    private val adapter = FeatureInfoAdapter()
    private val attachmentsAdapter = FeatureInfoAttachmentsAdapter()
    private var listView: ExpandableListView? = null
    private var webView: IdentifyView? = null
    private var menuLayout: LinearLayout? = null
    private var coordinatesLayout: View? = null
    private var coordinatesView: TextView? = null

    /**
     * Before setupHeader only the adapter changes, because attachmentsParent is null; setupHeader
     * then sets the strip's visibility from this data.
     */
    var attachmentsData: List<ImageItem>
        get() = attachmentsAdapter.data
        set(value) {
            attachmentsAdapter.data = value
            attachmentsAdapter.notifyDataSetChanged()
            attachmentsParent?.findViewById<View>(R.id.callout_object_attachments)?.visibility =
                if (value.isEmpty()) View.GONE else View.VISIBLE
        }

    fun onFinishInflate(handler: H, list: ExpandableListView, web: IdentifyView?, menu: LinearLayout?) {
        this.handler = handler
        // A single weak reference is shared by both adapters and both listeners, so none of them
        // keeps the handler alive.
        val ref = WeakReference<IFeatureInfoViewHandler>(handler)
        adapter.handler = ref
        attachmentsAdapter.handler = ref
        geometryParamsUI.textListener.handler = ref
        nameListener.handler = ref
        listView = list
        webView = web
        menuLayout = menu
        // The adapter is set once here; reload only refills it.
        list.setAdapter(adapter)
    }

    fun setupHeader(context: Context, parent: View, header: View) {
        attachmentsParent = header
        headerParent = parent
        parent.findViewById<View>(R.id.callout_object_symbol)?.setOnClickListener {
            handler?.featureInfoViewSymbolDidTap()
        }
        // The name is the layer's name field, edited in place like a field row.
        nameListener.textView = parent.findViewById<FeatureInfoEditText>(R.id.callout_object_name)?.apply {
            // With focus off, a tap reaches the click listener, which hands the name content to
            // the handler and does nothing while there is no name content.
            isFocusable = false
            isFocusableInTouchMode = false
            setOnClickListener { v ->
                nameListener.fieldContent?.let { this@FeatureInfoViewController.handler?.featureInfoViewFieldContentDidClick(it, v as FeatureInfoEditText) }
            }
            setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) this@FeatureInfoViewController.handler?.featureInfoViewEnterDidTap(v as FeatureInfoEditText)
                // Every editor action is consumed, but only Done reaches the handler.
                true
            }
        }
        header.findViewById<RecyclerView>(R.id.callout_object_attachments)?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = attachmentsAdapter
            // The strip starts hidden while there are no attachments.
            visibility = if (attachmentsAdapter.data.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    fun setupCoordinatesView(layout: View, textView: TextView, shareId: Int) {
        coordinatesLayout = layout
        coordinatesView = textView
        layout.setOnClickListener { handler?.featureInfoViewCoordinatesDidClick() }
        // Returning true keeps a long press from also firing the click.
        layout.setOnLongClickListener {
            handler?.featureInfoViewCoordinatesDidLongClick(textView)
            true
        }
        layout.findViewById<View>(shareId)?.setOnClickListener {
            // Shares the bar's current text at tap time, or null when the view has no text.
            handler?.featureInfoViewCoordinatesShareDidClick(textView.text?.toString())
        }
    }

    fun setCoordinates(coordinates: String) {
        // Shows the bar again after hideCoordinatesView.
        coordinatesLayout?.visibility = View.VISIBLE
        coordinatesView?.text = coordinates
    }

    fun hideCoordinatesView() {
        coordinatesLayout?.visibility = View.GONE
    }

    /**
     * One button per menu item of the source; an empty or missing list hides the row.
     */
    fun reloadMenuItems(context: Context) {
        val menu = menuLayout ?: return
        // Old buttons are removed first, so repeated calls don't pile them up.
        menu.removeAllViews()
        val items = accessory.featureInfoAccessorySource?.featureInfoSourceGetMenuItems(accessory).orEmpty()
        menu.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        for (item in items) {
            val button = ImageView(context)
            button.setImageDrawable(item.image)
            button.contentDescription = item.text
            button.setOnClickListener { handler?.featureInfoViewMenuItemDidClick(item) }
            // Zero width with weight 1 splits the row evenly; with four items each button gets a
            // quarter of it.
            menu.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /**
     * A map-file feature shows its HTML description in the web view; any other source shows its
     * fields in the list.
     */
    fun reload(context: Context) {
        val source = accessory.featureInfoAccessorySource
        val isCmf = source?.featureInfoSourceCMFSource != null
        // A null source counts as not a map-file feature, so the web view is hidden.
        webView?.visibility = if (isCmf) View.VISIBLE else View.GONE
        source?.featureInfoSourceCMFSource?.let { webView?.setDetectRow(it.cmfSourceDetectRow) }
        val attachmentsHeader = headerParent ?: attachmentsParent
        attachmentsHeader?.findViewById<TextView>(R.id.callout_object_subtitle)?.let { subtitle ->
            subtitle.text = source?.featureInfoSourceSubtitle
        }
        val fieldContentsSource = source?.featureInfoSourceFieldContentsSource
        attachmentsHeader?.findViewById<ImageView>(R.id.callout_object_symbol)?.let { symbolView ->
            val size = (32 * context.resources.displayMetrics.density).toInt()
            val type = source?.featureInfoSourceGeometryType
            // With no geometry type the image is set to null, clearing the previous symbol.
            symbolView.setImageBitmap(type?.let { source?.featureInfoSourceSymbol?.getThumbnail(size, size, it) })
            // With no opacity given the symbol is drawn fully opaque.
            symbolView.alpha = source?.featureInfoSourceOpacity ?: 1f
        }
        val nameContent = fieldContentsSource?.fieldContentsSourceGetFieldContent(TextType.NAME)
        nameListener.fieldContent = nameContent
        // A focused name view is left alone, so text the user is typing isn't overwritten.
        nameListener.textView?.takeUnless { it.isFocused }?.let { nameView ->
            // The watcher is off while the value is shown, so only the user's typing is written.
            nameView.removeTextChangedListener(nameListener)
            // Falls back to the map-file row's caption, then to empty text.
            nameView.setText(nameContent?.detailText ?: source?.featureInfoSourceCMFSource?.cmfSourceDetectRow?.caption ?: "")
            nameView.addTextChangedListener(nameListener)
        }
        content = fieldContentsSource?.fieldContentsSourceGetGroups() ?: emptyList()
        geometryParamsUI.apply(fieldContentsSource?.fieldContentsGeometryParams)
        adapter.setAll(content)
        // Every group is expanded, so all fields show without a tap.
        listView?.let { list ->
            for (i in content.indices) list.expandGroup(i)
        }
    }
}
