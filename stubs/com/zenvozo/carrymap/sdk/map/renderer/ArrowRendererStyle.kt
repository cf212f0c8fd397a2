// Stand-in for the map engine's ArrowRendererStyle: the style of an arrow drawn on the map (fill color,
// width in millimeters, outline).
package com.zenvozo.carrymap.sdk.map.renderer

import java.io.Serializable

class ArrowRendererStyle(var color: Int, var widthInMM: Double) : Serializable {
    var outlineColor: Int = 0
    var outlineWidthInMM: Double = 0.0
}
