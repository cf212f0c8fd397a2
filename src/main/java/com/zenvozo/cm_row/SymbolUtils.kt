/*
 * Resolves the symbol a row or a layer feature is drawn with.
 */
package com.zenvozo.cm_row

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner
import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.cm_geodatabase.FieldItemModel
import com.zenvozo.cm_geodatabase.getSymbol

import kotlin.jvm.JvmStatic

class SymbolUtils {

    companion object {

        @JvmStatic
        fun getSymbol(storeRow: StoreRow): Symbol? {
            // Field models are built before the editable-layer check, so they are discarded when
            // that layer is null.
            val models = StoreRowUtils.getFieldModels(storeRow, storeRow.getFeatureClass(), storeRow.getEditableLayer()?.featureLayer)
            val editorLayer = storeRow.getEditableLayer() ?: return null
            // An oid of 0 is passed on as null, so no per-feature symbol lookup is made.
            val oid = if (storeRow.oid != 0L) storeRow.oid else null
            val featureLayer = editorLayer.featureLayer
            return getSymbol(featureLayer, oid, models)
        }

        @JvmStatic
        fun getSymbol(featureLayer: FeatureLayer, oid: Long?, fieldItemModels: List<FieldItemModel>): Symbol? {
            val renderer = featureLayer.getRenderer(ShapeRenderer::class.java) ?: return null
            val symbolAssigner = renderer.symbolAssigner ?: return null
            val featureClass = featureLayer.featureClass ?: return null
            // Order of choice: a unique-value assigner works from the field models, then an
            // existing feature's own symbol, then a simple assigner's single symbol. Example: oid
            // null with a SimpleSymbolAssigner returns that symbol.
            return if (symbolAssigner is UniqueValueSymbolAssigner) {
                getSymbol(symbolAssigner, featureClass, fieldItemModels, oid)
            } else if (oid != null) {
                featureLayer.getFeatureSymbol(oid)
            } else if (symbolAssigner is SimpleSymbolAssigner) {
                symbolAssigner.symbol
            } else {
                null
            }
        }

    }
}
