/*
 * Picks or builds GeoPackage map layers and legend entries used when features or tracks come from
 * the watch. toWearableMapSource returns the item as an ItemImpl only when it is a BasicCmfItem or
 * MBTilesItem, and null otherwise. getRecentLayer searches a project's workspace, newest layer
 * first, for a GPKG layer whose feature class has the requested geometry type. getDefaultLayer
 * falls back through LayerManager lookups to creating a layer. Both functions call load and
 * waitLoad on a layer before using or returning it.
 */
package com.zenvozo.cm_wear_service

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_geodatabase.LayerManager
import com.zenvozo.cm_types.BasicCmfItem
import com.zenvozo.cm_types.BasicProjectItem
import com.zenvozo.cm_types.MBTilesItem

/**
 * Источник карты для часов, если тип элемента поддерживается (cmf или mbtiles), иначе null
 */
val Item.toWearableMapSource: ItemImpl?
    get() = ((this as? BasicCmfItem) ?: (this as? MBTilesItem)) as ItemImpl?

/**
 * Создает слой легенды для слоя из GPKG-пакета
 */
fun buildLegendLayerGPKG(mapLayer: GPKGMapLayer): LegendLayerImpl {
    val itemSource = GpkgSource(SourceImpl(mapLayer.source, mapLayer.type))
    // A null layer name falls back to the dataset name of the GPKG source.
    val layerName = mapLayer.name ?: itemSource.getDataSetName()
    val packageDesc = ADE.getString(R.string.txt_layer_belongs_to_gpkg, itemSource.getFile().name)
    return LegendLayerImpl(itemSource, mapLayer, layerName, packageDesc)
}

fun getRecentLayer(
    item: BasicProjectItem?, geometryType: Geometry.Type
): GPKGMapLayer? {
    // A null item, source or workspace ends the search with null.
    val workspace = item?.source?.getWorkspace() ?: return null
    // A null layer list counts as empty. The layers are sorted ascending by creation date and then
    // reversed, so creation dates 1, 3, 2 are checked in the order 3, 2, 1.
    for (layer in (workspace.getLayers() ?: emptyList()).filter {
        it.matchType("gpkg_layer")
    }.sortedBy { it.objectCreationDate }.reversed()) {
        val mapLayer = GPKGMapLayer(layer.getSource(item.source).pointer)
        mapLayer.load()
        // Loading is awaited here because the feature class is read on the next line.
        mapLayer.waitLoad()
        val fc = mapLayer.getFeatureClass()
        // A null feature class never matches, because the requested geometry type is non-null.
        if (fc?.geometryType == geometryType) {
            return mapLayer
        }
    }
    return null
}

fun getDefaultLayer(geometryType: Geometry.Type, isTrack: Boolean): GPKGMapLayer {
    // The fallback order is: the default layer for this type and track flag, then any layer of the
    // type, then a newly created one.
    val defaultMapLayer = LayerManager.getDefaultGpkgMapLayer(geometryType, isTrack)
        ?: LayerManager.getAnyGpkgMapLayer(geometryType)
        ?: LayerManager.createNewGpkgMapLayer(geometryType, isTrack)
    defaultMapLayer.load()
    defaultMapLayer.waitLoad()
    return defaultMapLayer
}
