/*
 * Adapts a multi-input search bar for coordinate entry. Each time a view type is applied, it lets
 * the base class do its work first, then swaps the left button's icon and removes the outer edge
 * margins of the left and close buttons.
 */
package com.zenvozo.cmstandard_feature_info

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_search.MultiInputSearchBar
import com.zenvozo.cm_search.Search

class CoordInputSearchBar: MultiInputSearchBar {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun applyViewType(viewType: Search.UIData.ViewType, mode: Search.UIData.SearchMode) {
        super.applyViewType(viewType, mode)

        leftButton?.setImageDrawable(MapIconName.img_search_location.coordinates_bar(IconStyle.MARKED))

        val leftButtonParams = leftButton?.layoutParams as? ViewGroup.MarginLayoutParams
        val closeButtonParams = closeButton?.layoutParams as? ViewGroup.MarginLayoutParams

        // Both the absolute and the relative margins are zeroed, so the edge gap is gone in either
        // layout direction.
        leftButtonParams?.leftMargin = 0
        closeButtonParams?.rightMargin = 0

        leftButtonParams?.marginStart = 0
        closeButtonParams?.marginEnd = 0

        leftButton?.layoutParams = leftButtonParams
        closeButton?.layoutParams = closeButtonParams
    }
}
