/*
 * Holds a symbol, a value and a name, each nullable and read-only.
 */
package com.zenvozo.cm_geodatabase

import com.zenvozo.carrymap.sdk.display.Symbol

class UniqueValuesEntry(
    val symbol: Symbol?,
    val value: Any?,
    val name: String?
)
