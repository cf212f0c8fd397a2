package com.zenvozo.carrymap.base.core

import android.graphics.drawable.Drawable
import androidx.annotation.RawRes
import com.zenvozo.cm_icons.SimpleIconName

/**
 * The brand's map ordering: the purchase list shown in the gallery (a raw JSON resource) and the
 * "My orders" page (none hides the menu item).
 */
class MapPurchase(@RawRes val purchasesListJsonRID: Int, val myOrdersUrl: String?) {

    /** The state icon of a map that can be ordered. */
    val actionOrderMap: Drawable
        get() = SimpleIconName.img_catalog_action_ordermap.action()
}
