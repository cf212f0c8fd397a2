package com.zenvozo.carrymap.controls.core.legend

import android.content.Context
import com.zenvozo.carrymap.controls.core.legend.model.LegendItem
import com.zenvozo.carrymap.controls.core.legend.model.LegendSublayer
import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.map.layer.ILayer
import com.zenvozo.carrymap.sdk.map.layer.IOpacityLayer

/**
 * Builds the legend of map layers: one sublayer per layer, holding the entries of the layer's
 * legend. Layers without a legend of their own (groups, images) get empty sublayers.
 */
class LegendManager(context: Context) {

    fun createSublayer(layers: Collection<ILayer>): List<LegendSublayer> =
        layers.map { layer ->
            LegendSublayer(layer).apply {
                val opacity = (layer as? IOpacityLayer)?.opacity ?: 1f
                (layer as? FeatureLayer)?.legend?.forEach { add(LegendItem(it, opacity)) }
            }
        }
}
