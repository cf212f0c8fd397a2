// Stand-in for the map engine's IOpacityLayer: a layer drawn with an opacity from 0 (clear) to 1.
package com.zenvozo.carrymap.sdk.map.layer

interface IOpacityLayer : ILayer {
    var opacity: Float
}
