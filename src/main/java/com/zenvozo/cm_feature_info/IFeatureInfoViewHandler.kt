/*
 * Receives user actions from the feature info view, together with the IFeatureInfoInput events it
 * extends. These are taps on the symbol, fields, menu items, QR buttons, attachments and
 * coordinates, the Done key, and text changes. GeometryParamsUI sends the height row's clicks and
 * Done key here.
 */
package com.zenvozo.cm_feature_info

import android.widget.TextView

import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.carrymap.sdk.geodatabase.Field

interface IFeatureInfoViewHandler : IFeatureInfoInput {

    fun featureInfoViewSymbolDidTap()

    fun featureInfoViewFieldContentDidClick(fieldContent: FieldContent, textView: FeatureInfoEditText)

    fun featureInfoViewMenuItemDidClick(item: MenuItem)

    fun featureInfoViewHandlerQRButtonDidClick(textView: FeatureInfoEditText, field: Field?)

    fun featureInfoViewAttachmentsItemDidClick(item: ImageItem)

    fun featureInfoViewCoordinatesDidClick()

    fun featureInfoViewCoordinatesDidLongClick(textView: TextView?)

    fun featureInfoViewCoordinatesShareDidClick(text: String?)

    fun featureInfoViewEnterDidTap(textView: FeatureInfoEditText)

    fun featureInfoViewTextDidChange(field: Field?, text: String?)

}
