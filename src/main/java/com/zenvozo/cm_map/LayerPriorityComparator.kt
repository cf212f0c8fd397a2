/*
 * Orders map layers by ascending priority, so lower-priority layers come first when sorted.
 */
package com.zenvozo.cm_map

import com.zenvozo.carrymap.sdk.map.layer.MapLayer

internal class LayerPriorityComparator<T> : Comparator<MapLayer> {

    override fun compare(o: MapLayer, o1: MapLayer): Int {
        val o0Priority = o.priority
        val o1Priority = o1.priority
        return o0Priority.compareTo(o1Priority)
    }
}
