/*
 * Makes a preview bitmap for a symbol model. A set resource id is used only when there is no
 * wrapper; otherwise the wrapped symbol is drawn as a square thumbnail for its geometry type.
 */
package com.zenvozo.cm_symbol_selection

import android.content.Context
import android.graphics.Bitmap

import com.zenvozo.cm_basic.SVGUtils

class BitmapUtils {
    companion object {
        @JvmStatic
        fun getBitmap(symbolModel: SymbolModel, context: Context) : Bitmap? {
            val symbolWrapper = symbolModel.symbolWrapper
            if (symbolWrapper == null && symbolModel.resId != 0) {
                return SVGUtils.getBitmap(symbolModel.resId)
            }
            if (symbolWrapper != null) {
                val symbol = symbolWrapper.symbol
                val geometryType = symbolWrapper.geometryType
                if (symbol != null && geometryType != null) {
                    // Density is cut to an integer and kept at least 1, so 1.5 gives 1 and 2.75
                    // gives 2. The side length is then 50 or 100 pixels.
                    val screenDensity = context.resources.displayMetrics.density.toInt().coerceAtLeast(1)
                    val size = 50 * screenDensity
                    return symbol.getThumbnail(size, size, geometryType)
                }
            }
            // Reached when there is no wrapper and resId is 0, or when the wrapper lacks a symbol
            // or a geometry type.
            return null
        }
    }
}
