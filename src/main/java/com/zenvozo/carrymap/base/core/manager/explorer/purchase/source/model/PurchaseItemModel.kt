/*
 * Holds one serializable catalog entry, possibly nesting child entries, and turns it into a
 * PurchaseItem built around the PurchaseSource derived from the whole model.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.purchase.source.model

import com.zenvozo.carrymap.base.core.manager.explorer.purchase.PurchaseItem
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.source.PurchaseSource

import java.io.Serializable

data class PurchaseItemModel(val name: String?,

                             val detail: String?,

                             val preview: String?,

                             val androidUrl: String?,

                             val logEvent: String?,

                             val hasIcon: Boolean?,

                             val platforms: List<String>?,

                             val items: List<PurchaseItemModel>?) : Serializable {


    /**
     * Returns null when buildSource yields null; an empty but non-null items list still produces a
     * folder, since only a null list falls through to the single map item.
     */
    fun mapToPurchaseItem(): PurchaseItem? = PurchaseSource.buildSource(this)?.let { source ->
        items?.run { PurchaseItem.PurchaseFolder(source) }
                ?: kotlin.run { PurchaseItem.PurchaseMapItem(source) }
    }

}
