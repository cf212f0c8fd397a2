package com.zenvozo.carrymap.controls.core.explorer2.item

import com.zenvozo.carrymap.controls.core.legend2.LegendLayer

/** An entry that opens as layers of the map. */
interface LayerItem : Item {
    @Throws(Exception::class)
    fun createLayers(): List<LegendLayer>
}
