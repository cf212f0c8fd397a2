/*
 * Represents one WMS service as a catalog item that is never a directory and can be previewed,
 * shared and turned into a map layer. The nested Builder accepts only sources of type "WMS_ITEM".
 * The preview is a bundled WMS image decoded at the requested size. createLayers opens a WMS image
 * layer on the source pointer, waits for it to load and returns it as a single legend layer.
 */
package com.zenvozo.cm_types

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.bitmap.BitmapSize
import com.zenvozo.ade.core.util.bitmap.BitmapUtils
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer
import com.zenvozo.carrymap.sdk.SDKObservable
import com.zenvozo.carrymap.sdk.services.wms.WMSImageMapLayer
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.LegendLayerImpl

class WMSItem constructor(source: Source, name:String = "", description:String = "") : Place(source, Place.Type.WMS_ITEM, name, description), ShareItem, LayerItem {
    class Builder : ItemBuilder {
        override fun isSuitable(source: Source): Boolean {
            return "WMS_ITEM" == source.type
        }

        override fun build(source: Source): WMSItem? {
            if (!isSuitable(source)) {
                return null
            }
            // A source that is already a WMSSource is reused, and any other source of that type is
            // rebuilt from its pointer, so the item is always built on a WMSSource.
            val item = if (source is WMSSource && "WMS_ITEM" == source.type) {
                source
            } else {
                WMSSource(source.pointer)
            }
            return WMSItem(item, ADE.getString(R.string.frg_legend_base_layer_desc))
        }
    }

    override val isDirectory: Boolean get() {
        return false
    }

    override fun getType(): Type {
        return Type.WMS_ITEM
    }

    @Throws(InterruptedException::class)
    override fun loadPreview(width: Int, height: Int): Preview {
        val bitmap = BitmapUtils.decodeSampled(
            ADE.getResources(),
            R.drawable.img_catalog_file_wms, BitmapSize(width, height)
        )
        return Preview(bitmap, true)
    }

    @Throws(InterruptedException::class)
    override fun createLayers(): List<LegendLayer> {
        val source = source
        // A nonzero cache size selects the tiled constructor with rendering, tiling and cache
        // parameters from AGSource, and zero uses the pointer-only constructor.
        val mapLayer =
            if (CMBasic.settings.cacheSize != 0L) {
                val tileServiceRenderingParameters = AGSource.createTileRenderingParameters()
                val toTileServiceParameters = AGSource.createToTileParameters()
                val cacheParameters = AGSource.createCacheParameters()
                WMSImageMapLayer(
                    source.pointer,
                    toTileServiceParameters,
                    tileServiceRenderingParameters,
                    cacheParameters
                )
            } else {
                WMSImageMapLayer(source.pointer)
            }
        // Starts loading and then blocks in waitLoad(), which is why this method declares
        // InterruptedException.
        mapLayer.load()
        mapLayer.waitLoad()
        // A failed load or a null service name both give an empty layer name.
        val layerName = if (mapLayer.isLoad) mapLayer.name ?: "" else ""
        // The description is the fixed base-layer text. It and the name are pushed into the
        // layer's title and description observables, and the same pair is given to the legend
        // entry.
        val layerDescription = ADE.getString(R.string.frg_legend_base_layer_desc)
        (mapLayer.titleObservable as SDKObservable).accept(layerName, true)
        (mapLayer.descriptionObservable as SDKObservable).accept(layerDescription, true)
        return listOf(LegendLayerImpl(source, mapLayer, layerName, layerDescription))
    }

    override val shareType: String
        get() = "pointer"
}
