/*
 * A serializable pairing of a symbol with the geometry type it draws.
 */
package com.zenvozo.cm_symbol_selection

import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geometry.Geometry

import java.io.Serializable

data class SymbolWrapper(val symbol: Symbol?, val geometryType: Geometry.Type?): Serializable
