/*
 * Loads a JSON list of purchases from a raw resource whose id comes from the application's brand
 * data, parses it with Gson and turns each model into a PurchaseItem. readJsonPurchases returns
 * the raw text or null, and getPurchases turns a null result into an empty list.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.purchase.source

import android.content.Context
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.base.core.Application
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.PurchaseItem
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.source.model.PurchaseItemModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream

class PurchaseService(val context: Context) {

    private fun readJsonPurchases(): String? {
        // With no mapPurchase or no resource id in the brand data, this returns null before
        // opening anything.
        val rid = (ADE.getContext() as Application).brandData.mapPurchase?.purchasesListJsonRID ?: return null
        var inputStream : InputStream? = null
        return try {
            inputStream = context.resources.openRawResource(rid)
            val jsonString = inputStream.bufferedReader().readText()
            jsonString
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            null
        } finally {
            // The finally block closes the stream after both success and failure, and any error
            // from closing is printed and then ignored.
            try {
                inputStream?.close()
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun getPurchases(): List<PurchaseItem> {
        val jsonString = readJsonPurchases()
        return jsonString?.let {
            // The TypeToken keeps the generic element type, so Gson builds PurchaseItemModel
            // objects instead of untyped maps.
            val listType = object : TypeToken<List<PurchaseItemModel>>() {}.type

            val purchases : List<PurchaseItemModel> = Gson().fromJson(it, listType)
            // Models whose mapping gives null are dropped, so the list can be shorter than the
            // JSON array.
            return@let purchases.mapNotNull { purchase -> purchase.mapToPurchaseItem() }
        } ?: return emptyList()
    }

}
