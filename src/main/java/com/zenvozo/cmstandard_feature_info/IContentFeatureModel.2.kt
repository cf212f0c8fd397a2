/*
 * Computes a layer's effective opacity by searching the map's layer tree depth-first and
 * multiplying in the opacity of every group that encloses it, falling back to the layer's own
 * opacity when it is not found.
 */
package com.zenvozo.cmstandard_feature_info

import com.zenvozo.carrymap.sdk.carto.Layer
import com.zenvozo.carrymap.sdk.carto.Map
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer
import com.zenvozo.carrymap.sdk.map.layer.ILayer
import com.zenvozo.carrymap.sdk.map.layer.IOpacityLayer

/**
 * 地物图层在地图中的总不透明度（含所在图层组的不透明度）
 * */
internal fun Map.getSumOpacity(layer: Layer): Float {
    val mapLayers = this.layers?.toArrayList() ?: return layer.opacity

    return getSumOpacity(layer, mapLayers, 1.0f) ?: layer.opacity
}

/**
 * 在图层列表中递归查找图层，找到时返回乘上各级图层组不透明度后的不透明度，否则返回 null
 * */
private fun Map.getSumOpacity(current: Layer, layers: List<ILayer>, parentOpacity: Float): Float? {
    layers.forEach { layer ->
        if (layer is Layer) {
            if (layer.handle == current.handle) {
                return current.opacity * parentOpacity
            }
        }
        if (layer !is IGroupLayer) return@forEach

        // A group that isn't an IOpacityLayer counts as 1.0; nested groups at 0.5 then 0.8 give
        // 0.4 times the layer's opacity.
        val groupOpacity = ((layer as? IOpacityLayer)?.opacity ?: 1.0f) * parentOpacity

        getSumOpacity(current, layer.layers.toList(), groupOpacity)?.let {
            return it
        }
    }
    return null
}
