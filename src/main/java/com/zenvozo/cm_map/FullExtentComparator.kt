package com.zenvozo.cm_map

import com.zenvozo.carrymap.sdk.map.layer.MapLayer

/**
 * Orders layers for the union of their full extents: layers with a known spatial reference first,
 * then by ascending priority, so the base layer gives the union its reference.
 */
internal class FullExtentComparator : Comparator<MapLayer> {
    override fun compare(o: MapLayer, o1: MapLayer): Int =
        compareValuesBy(o, o1, { it.spatialReference.isUnknown }, { it.priority })
}
