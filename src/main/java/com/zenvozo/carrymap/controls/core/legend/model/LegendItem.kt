package com.zenvozo.carrymap.controls.core.legend.model

import com.zenvozo.carrymap.sdk.map.layer.Legend

/** One entry of a layer's legend, drawn with the layer's opacity. */
class LegendItem(val entry: Legend.Entry, val opacity: Float) {
    val label: String?
        get() = entry.label
}
