package com.zenvozo.carrymap.controls.core.legend2

import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.sdk.map.layer.MapLayer

/** A layer of the map's legend: the source it was opened from and its map layer. */
interface LegendLayer {
    val source: Source
    val mapLayer: MapLayer?
}
