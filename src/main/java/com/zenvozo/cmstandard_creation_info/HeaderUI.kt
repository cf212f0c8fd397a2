/*
 * Holds the widgets of the creation list header and updates them from FeatureCreation.UIData. The
 * view fills the fields after inflation; until then they are null and apply changes nothing.
 * Everything depends on whether the store row has an editable layer.
 */
package com.zenvozo.cmstandard_creation_info

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenvozo.ade.core.ADE
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.SimpleIconName

internal class HeaderUI {

    /**
     * Covers the layer row: a checkbox icon and the layer name.
     */
    internal class LayerUI {

        var checkbox: ImageView? = null
        var textView: TextView? = null

        /**
         * With a layer, the checkbox is MARKED and shows the layer's name; without one, it is
         * DISABLED and shows the nothing-is-set text.
         */
        fun apply(uiData: FeatureCreation.UIData) {
            val editableLayer = uiData.storeRow?.getEditableLayer()

            if (editableLayer != null) {
                checkbox?.setImageDrawable(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED))
                textView?.text = editableLayer.name
            } else {
                checkbox?.setImageDrawable(SimpleIconName.img_checkbox_on.cell(IconStyle.DISABLED))
                textView?.text = ADE.getString(R.string.feature_creation_nothing_is_set)
            }
        }
    }

    val layerUI = LayerUI()

    var objectLayout: View? = null

    var attachmentsTopBorder: View? = null

    fun apply(uiData: FeatureCreation.UIData) {
        // The object layout and the attachments top border swap places, so exactly one of them is
        // visible.
        if (uiData.storeRow?.getEditableLayer() == null) {
            objectLayout?.visibility = View.GONE
            attachmentsTopBorder?.visibility = View.VISIBLE
        } else {
            objectLayout?.visibility = View.VISIBLE
            attachmentsTopBorder?.visibility = View.GONE
        }

        layerUI.apply(uiData)
    }

}
