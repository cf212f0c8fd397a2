// Stand-in for the map engine's IVisibilityLayer: a layer that can be shown or hidden.
package com.zenvozo.carrymap.sdk.map.layer

interface IVisibilityLayer : ILayer {
    var isVisible: Boolean
}
