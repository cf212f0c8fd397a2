// Stand-in for the map engine's Searchable: a layer whose features can be searched by text.
package com.zenvozo.carrymap.sdk.search

import com.zenvozo.carrymap.sdk.detected.Detectable
import com.zenvozo.carrymap.sdk.geometry.SpatialReference

interface Searchable : Detectable {
    /** The layer's search, with results in the layer's spatial reference; null when it can't be searched. */
    fun getSearch(): Search?

    /** The layer's search, with results in the spatial reference. */
    fun getSearch(wkidOut: SpatialReference): Search?
}
