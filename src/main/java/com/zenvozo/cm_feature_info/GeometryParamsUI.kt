/*
 * Shows geometry measurements in a callout. A point gets an editable height row, a polyline gets
 * total and section length, and a polygon gets area and perimeter. setup binds the views from the
 * callout layout and routes clicks and the Done key through textListener's handler. apply then
 * fills the views for each GeometryParams. Until setup runs, the view fields stay null and the
 * safe calls in apply skip them.
 */
package com.zenvozo.cm_feature_info

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.zenvozo.ade.core.ADE
import com.zenvozo.cm_geometry_info.GeometryParams

class GeometryParamsUI {

    var rootLayout: ViewGroup? = null
    var params1Text: TextView? = null
    var params1Value: TextView? = null
    var params2Layout: ViewGroup? = null
    var params2Text: TextView? = null
    var params2Value: TextView? = null
    val textListener = ObjectUI.TextListener()

    /**
     * A null layout leaves every view unbound.
     */
    fun setup(layout: ViewGroup?) {
        if (layout == null) return
        params1Text = layout.findViewById(R.id.callout_geo_params_param1_text)
        params1Value = layout.findViewById(R.id.callout_geo_params_param1_value)
        val params1EditValue = layout.findViewById<FeatureInfoEditText>(R.id.callout_geo_params_param1_edit_value)
        textListener.setTextView(params1EditValue)
        textListener.getTextView()?.qrBlock = null
        params2Layout = layout.findViewById(R.id.callout_geo_params_param2_layout)
        params2Text = layout.findViewById(R.id.callout_geo_params_param2_text)
        params2Value = layout.findViewById(R.id.callout_geo_params_param2_value)
        rootLayout = layout
        textListener.getTextView()?.let { textView ->
            textView.isFocusable = false
            textView.isFocusableInTouchMode = false
            val parent = textView.parent
            val viewGroup: ViewGroup? = if (parent is ViewGroup) parent else null
            // The parent row forwards taps the same way, so a tap beside the text also counts.
            // Neither listener does anything until apply has set a field content.
            viewGroup?.setOnClickListener {
                val fieldContent = textListener.getFieldContent() ?: return@setOnClickListener
                textListener.getHandler()?.get()?.featureInfoViewFieldContentDidClick(fieldContent, textView)
            }
            textView.setOnClickListener {
                val fieldContent = textListener.getFieldContent() ?: return@setOnClickListener
                textListener.getHandler()?.get()?.featureInfoViewFieldContentDidClick(fieldContent, textView)
            }
            // Only IME_ACTION_DONE is forwarded, but returning true consumes every editor action.
            textView.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    textListener.getHandler()?.get()?.featureInfoViewEnterDidTap(textView)
                true
            }
        }
    }

    /**
     * The same views are reused across calls. Every part is first made visible, and then each
     * branch hides what its geometry type does not use.
     */
    fun apply(params: GeometryParams?) {
        rootLayout?.visibility = View.VISIBLE
        params2Layout?.visibility = View.VISIBLE
        params1Value?.visibility = View.VISIBLE
        // The height edit text is shown only for points. Null params and the other geometry types
        // hide it.
        if (params !is GeometryParams.PointGeometryParams) textListener.getTextView()?.visibility = View.GONE
        if (params == null) {
            // With no params, the whole block is hidden.
            rootLayout?.visibility = View.GONE
        } else if (params is GeometryParams.PointGeometryParams) {
            params2Layout?.visibility = View.GONE
            params1Text?.text = ADE.getString(R.string.height)
            params1Value?.visibility = View.GONE
            val fieldContent = params.fieldContent
            textListener.setFieldContent(fieldContent)
            val textView = textListener.getTextView() ?: return
            textView.visibility = View.VISIBLE
            // The listener is detached while the text is replaced, so the setText below is not
            // taken as typing. It is attached again after the text is set.
            textView.removeTextChangedListener(textListener)
            val type = fieldContent.field.type
            type.setupEditText(textView)
            // While the user is editing, the raw value from toEditingZ is shown with the cursor at
            // the end. Otherwise the formatted detailText is shown, with its units or the grey
            // placeholder.
            if (textView.isFocused) {
                textView.setText(fieldContent.value as? String)
                textView.setSelection(textView.text?.length ?: 0)
            } else {
                textView.setText(fieldContent.detailText)
            }
            textView.addTextChangedListener(textListener)
        } else if (params is GeometryParams.PolylineGeometryParams) {
            params1Text?.text = ADE.getString(R.string.total_length)
            params2Text?.text = ADE.getString(R.string.section_length)
            params1Value?.text = params.param1
            params2Value?.text = params.param2
        } else if (params is GeometryParams.PolygonGeometryParams) {
            params1Text?.text = ADE.getString(R.string.area)
            params2Text?.text = ADE.getString(R.string.perimeter)
            params1Value?.text = params.param1
            params2Value?.text = params.param2
        }
    }

}
