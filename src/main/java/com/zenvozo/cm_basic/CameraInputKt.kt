/*
 * Derives a scale range from a detected row's layer, using that layer's minimum and maximum scale.
 */
@file:JvmName("CameraInputKt")

package com.zenvozo.cm_basic

import com.zenvozo.carrymap.sdk.carto.Layer
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.map.layer.ILayer

fun DetectRow.getScaleRange(): ScaleRange {
    // With no layer, or a layer that is not a carto Layer, the range falls back to 0.0 to 0.0.
    val layer: ILayer = layer ?: return ScaleRange(0.0, 0.0)
    val cartoLayer = layer as? Layer ?: return ScaleRange(0.0, 0.0)
    return ScaleRange(cartoLayer.minimumScale, cartoLayer.maximumScale)
}
