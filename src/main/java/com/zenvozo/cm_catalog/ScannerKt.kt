@file:JvmName("ScannerKt")

package com.zenvozo.cm_catalog

import com.zenvozo.cm_types.Block

/**
 * True once any block has items; an empty list gives false.
 */
val List<Block>.hasItems: Boolean
    get() {
        forEach { if (it.hasItems) return true }
        return false
    }

// Nested blocks count only when they contain items themselves
val Block.hasItems: Boolean
    get() {
        getAll().forEach {
            if (it is Block && !it.hasItems) return@forEach
            // Any entry that is not a block counts at once.
            return true
        }
        return false
    }
