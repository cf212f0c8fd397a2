/*
 * Binds field contents into an expandable list whose group headers have no caption and whose
 * children show a field name and a value editor. Each child holder owns a TextListener that
 * forwards clicks, QR button presses and IME Done to the weakly held handler. Binding restyles the
 * name by required or editable state and reloads the editor text. The reload is skipped when the
 * same field is rebound while focused, so text being typed survives.
 */
package com.zenvozo.cm_feature_info

import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.ui.adapter.Layout
import com.zenvozo.ade.ui.adapter.expandable.ExpandableLayoutAdapter
import com.zenvozo.ade.ui.adapter.holder.ViewsHolder

import java.lang.ref.WeakReference

@Layout(
    layoutName = "feature_info_group",
    childLayoutName = "feature_info_item")
class FeatureInfoAdapter :
    ExpandableLayoutAdapter<FeatureInfoGroup, FieldContent, FeatureInfoAdapter.GroupHolder, FeatureInfoAdapter.ChildHolder>() {
    /**
     * Held weakly so the adapter does not keep the handler alive; callbacks are dropped once it is
     * collected. Binding copies it into each child's listener.
     */
    var handler: WeakReference<IFeatureInfoViewHandler>? = null
    override fun onCreateGroupHolder(rootView: View): GroupHolder {

        val holder = GroupHolder(rootView)
        // Captions are hidden here and onLoadGroupContent binds nothing, so group names never
        // show.
        holder.captionTextView?.visibility = View.GONE

        return holder
    }
    class GroupHolder(rootView:View):ViewsHolder(rootView) {
        val captionTextView:TextView? = findViewById(R.id.feature_info_group_name) as? TextView
    }
    class ChildHolder(rootView: View?) : ViewsHolder(rootView) {
        /**
         * Content last bound to this holder, compared by field name to detect rebinding of the
         * same field.
         */
        var fieldContent: FieldContent? = null
        val nameView: TextView? = findViewById(R.id.feature_info_item_name) as? TextView
        val textListener : ObjectUI.TextListener

        init {
            // The value view is made unfocusable, so taps arrive as clicks forwarded to the
            // handler with the currently bound field content.
            textListener = ObjectUI.TextListener().apply {
                textView = rootView?.findViewById(R.id.feature_info_item_value) as FeatureInfoEditText?
                textView?.apply {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    // Reads textListener when clicked, so it always acts on the field bound most
                    // recently.
                    qrBlock = { textListener.handler?.get()?.featureInfoViewHandlerQRButtonDidClick(this, textListener.fieldContent?.field) }
                    setOnClickListener {
                        val fieldContent = textListener.fieldContent?: return@setOnClickListener
                        textListener.handler?.get()?.featureInfoViewFieldContentDidClick(fieldContent,this)
                    }
                    setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            textListener.handler?.get()?.featureInfoViewEnterDidTap(this)
                        }
                        // Returning true consumes every editor action, not only Done.
                        return@setOnEditorActionListener true
                    }
                }
            }
        }
    }

    override fun onCreateChildHolder(rootView: View): ChildHolder {
        val holder = ChildHolder(rootView)
        return holder
    }

    override fun onLoadGroupContent(holder: GroupHolder, group: FeatureInfoGroup, position: Int, isExpanded: Boolean) {
    }

    override fun onLoadChildContent(holder: ChildHolder?, item: FieldContent?, group: Int, position: Int, isLastChild: Boolean) {
        holder?.apply {

            item?.apply {
                var focus = true
                if (!field.isNullable) {
                    // The colour resource is read as text and every "#ff" is stripped, dropping
                    // the opaque alpha, so "#ffRRGGBB" becomes "#RRGGBB" for the required-field
                    // markup.
                    val requiredColor = ADE.getString(R.color.feature_creation_text_blue_color).replace("#ff", "#")
                    nameView?.text = FieldUtils.getRequiredText(this.title, requiredColor)
                    nameView?.setTextColor(ADE.getColor(R.color.feature_creation_text_blue_color))
                    textListener.textView?.setTextColor(ADE.getColor(R.color.feature_creation_text_color))
                } else {
                    nameView?.text =this.title

                    // Optional fields use active colours when editable or in VIEW mode and grey
                    // otherwise; required fields always use active colours.
                    if(isEditable || mode == IFieldContentsSource.Mode.VIEW) {
                        nameView?.setTextColor(ADE.getColor(R.color.feature_creation_text_blue_color))
                        textListener.textView?.setTextColor(ADE.getColor(R.color.feature_creation_text_color))
                    } else {
                        nameView?.setTextColor(ADE.getColor(R.color.callout_text_grey_color))
                        textListener.textView?.setTextColor(ADE.getColor(R.color.callout_text_grey_color))
                    }
                }

                textListener.fieldContent = item
                textListener.handler = handler

                textListener.textView?.apply {
                    val lastField = holder.fieldContent
                    holder.fieldContent = item
                    if(lastField?.field?.name == item?.field?.name){
                        focus = false
                    }else{
                        // When a recycled holder leaves a focused field, that field is reported as
                        // finished through featureInfoViewEnterDidTap, just as if Done had been
                        // pressed.
                        if(lastField?.isFocused == true)
                            textListener.handler?.get()?.featureInfoViewEnterDidTap(this)
                    }
                    // the same field is still being edited, keep its text as is
                    if(!focus && item?.isFocused == true)
                        return

                    @Suppress("UNCHECKED_CAST")
                    val tl = textListener as (TextWatcher)
                    // The watcher is detached while the field type configures the editor and text
                    // is set, so programmatic text is not reported as user input. It is reattached
                    // afterwards.
                    removeTextChangedListener(tl)
                    item.field.type.setupEditText(this as EditText)
                    // A null detailText shows as an empty editor.
                    setText(item?.detailText ?: "")
                    addTextChangedListener(tl)
                }
            }
        }

    }
}
