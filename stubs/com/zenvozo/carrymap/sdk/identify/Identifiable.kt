// Stand-in for the map engine's Identifiable: a layer that finds its features at a map point (identify) and
// whose sublayers those features belong to.
package com.zenvozo.carrymap.sdk.identify

import com.zenvozo.carrymap.sdk.carto.Layers
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.carrymap.sdk.detected.DetectResult
import com.zenvozo.carrymap.sdk.detected.Detectable
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.map.MapState

interface Identifiable : Detectable {
    /** The layers the found features belong to; null when not loaded. */
    val layers: Layers?

    /** The features at the point in the map's current state; null when there are none. */
    fun identify(point: GeoPoint, state: MapState, trackCancel: TrackCancel?): DetectResult?
}
