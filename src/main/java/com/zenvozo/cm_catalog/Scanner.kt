/*
 * Serializable contract that turns a possibly null source into a list of blocks, may throw, and
 * exposes an item factory.
 */
package com.zenvozo.cm_catalog

import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.cm_types.Block

import java.io.Serializable

interface Scanner : Serializable {
    @Throws(Exception::class)
    fun scan(source: Source?): List<Block>
    val itemFactory: ItemFactory
}
