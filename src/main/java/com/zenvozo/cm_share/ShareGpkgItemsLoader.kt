/*
 * Builds the list of export formats offered for a GeoPackage layer. GPKG, KMZ and SHAPE are always
 * listed, and GPX is appended last unless the layer loads and turns out to hold polygons.
 */
package com.zenvozo.cm_share

import com.zenvozo.carrymap.dialog.model.ChooseItem
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer

class ShareGpkgItemsLoader{

    fun loadShareItems(
        gpkgMapLayer : GPKGMapLayer?
    ) : List<ChooseItem> {
        val items = mutableListOf<ChooseItem>()
        items.add(ChooseItem(name = FormatLayerType.GPKG.name, type = FormatLayerType.GPKG))
        items.add(ChooseItem(name = FormatLayerType.KMZ.name, type = FormatLayerType.KMZ))
        items.add(ChooseItem(name = FormatLayerType.SHAPE.name, type = FormatLayerType.SHAPE,))

        // Loading can block through waitLoad. A null layer, a layer that stays unloaded or any
        // thrown exception all fall back to offering GPX.
        val addGPX = try {
            if (gpkgMapLayer != null && gpkgMapLayer.isLoad == false){
                gpkgMapLayer.load()
                gpkgMapLayer.waitLoad()
            }

            if (gpkgMapLayer != null && gpkgMapLayer.isLoad){
                // GPX is left out only for layers whose geometry type is POLYGON.
                gpkgMapLayer.featureClass.geometryType != Geometry.Type.POLYGON
            }else{
                true
            }
        }catch (e: Exception){
            true
        }

        if (addGPX)
            items.add(ChooseItem(name = FormatLayerType.GPX.name, type = FormatLayerType.GPX))

        return items
    }
}
