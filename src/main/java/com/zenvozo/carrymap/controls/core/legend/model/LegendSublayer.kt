package com.zenvozo.carrymap.controls.core.legend.model

import com.zenvozo.ade.core.group.Group
import com.zenvozo.carrymap.sdk.map.layer.ILayer

/** A layer of the legend with the entries of its own legend. */
class LegendSublayer(val layer: ILayer) : Group<LegendItem>(layer.name) {
    /** A layer drawn with one symbol only. */
    val isSingle: Boolean
        get() = size == 1
}
