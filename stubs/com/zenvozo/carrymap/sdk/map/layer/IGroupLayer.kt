// Stand-in for the map engine's IGroupLayer: a layer made of child layers.
package com.zenvozo.carrymap.sdk.map.layer

interface IGroupLayer : ILayer {
    val layers: Collection<@JvmWildcard ILayer>
}
