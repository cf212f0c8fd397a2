// Stand-in for the map engine's ILayer: a layer of a map view or of a map (its id, name and kind).
package com.zenvozo.carrymap.sdk.map.layer

interface ILayer {
    val uid: String?
    val name: String?
    val type: String?
}
