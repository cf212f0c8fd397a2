/*
 * Represents a purchasable map entry as an explorer source, created from a PurchaseItemModel by
 * buildSource. The pointer is a constant prefix plus the name, while getName returns the bare
 * name. previewID resolves the preview file name to a drawable resource, and getState shows the
 * brand's order-map drawable with the detail text only when hasIcon is set.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.purchase.source

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.base.core.Application
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.source.model.PurchaseItemModel
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.controls.core.state.State

class PurchaseSource(
    name: String,
    val detail: String,
    val preview: String,
    val url: String?,
    val logEvent: String?,
    val hasIcon: Boolean,
    val items: List<PurchaseItemModel>?
) : SourceImpl(
    PURCHASE_SOURCE_POINTER + name,
    PURCHASE_SOURCE_TYPE
) {

    val previewID: Int?
        get() {
            if (preview.isEmpty()) return null
            // Drops the extension, so "map.png" becomes "map", and a name without a dot becomes
            // empty.
            val preview = preview.substringBefore(".", "")
            val id: Int = ADE.getContext().resources.getIdentifier(preview, "drawable", ADE.getContext().packageName)
            // getIdentifier returns 0 when no drawable exists, so 0 is turned into null.
            return if (id == 0) null else id
        }

    /**
     * Keeps the bare name, because the superclass receives the prefixed pointer such as "Purchase
     * pointerAlps".
     */
    private val nameValue = name

    override fun getName(): String = nameValue

    override fun getState(): State? {
        if (!hasIcon) return null

        val drawable = (ADE.getContext() as Application).brandData.mapPurchase?.actionOrderMap
        return State(drawable, detail)
    }

    companion object {

        const val PURCHASE_SOURCE_POINTER = "Purchase pointer"
        const val PURCHASE_SOURCE_TYPE = "Purchase type"

        fun buildSource(model: PurchaseItemModel): PurchaseSource? {
            val platforms = model.platforms ?: emptyList()
            // Null or empty platforms mean every platform is allowed. ["ios"] is rejected, while
            // ["ios","android"] is kept, and the match is case-sensitive.
            if (platforms.isNotEmpty() && !platforms.contains("android")) return null

            return PurchaseSource(
                name = model.name.orEmpty(),
                detail = model.detail.orEmpty(),
                preview = model.preview.orEmpty(),
                url = model.androidUrl,
                logEvent = model.logEvent,
                hasIcon = model.hasIcon ?: true,
                items = model.items
            )
        }
    }
}
