package com.zenvozo.carrymap.base.core.manager.explorer.purchase

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.bitmap.BitmapSize
import com.zenvozo.ade.core.util.bitmap.BitmapUtils
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.source.PurchaseSource
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview
import com.zenvozo.carrymap.controls.core.state.State

/**
 * An entry of the brand's map ordering list in the gallery: a folder of further entries, or a map
 * that is ordered on the web (its link opens in the browser).
 */
sealed class PurchaseItem(source: PurchaseSource) : ItemImpl(source) {

    override val source: PurchaseSource
        get() = super.source as PurchaseSource

    override val description: CharSequence?
        get() = source.detail

    override val state: State?
        get() = source.state

    override fun loadPreview(width: Int, height: Int): Preview? {
        val id = source.previewID ?: return null
        return Preview(BitmapUtils.decodeSampled(ADE.getResources(), id, BitmapSize(width, height)), false)
    }

    class PurchaseFolder(source: PurchaseSource) : PurchaseItem(source) {
        override val isDirectory: Boolean
            get() = true
    }

    class PurchaseMapItem(source: PurchaseSource) : PurchaseItem(source) {
        val url: String
            get() = source.url.orEmpty()
    }
}
