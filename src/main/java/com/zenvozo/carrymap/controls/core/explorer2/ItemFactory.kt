package com.zenvozo.carrymap.controls.core.explorer2

import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import java.io.Serializable

/**
 * Makes library entries from sources with a list of builders: the first suitable builder that
 * builds an item wins.
 */
class ItemFactory(builders: List<ItemBuilder>) : Serializable {

    private val builders = ArrayList(builders)

    constructor(factory: ItemFactory) : this(factory.builders)

    fun isSuitable(source: Source): Boolean = builders.any { it.isSuitable(source) }

    /** Null when no builder takes the source. */
    fun build(source: Source): Item? {
        for (builder in builders) {
            if (builder.isSuitable(source)) {
                builder.build(source)?.let { return it }
            }
        }
        return null
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
