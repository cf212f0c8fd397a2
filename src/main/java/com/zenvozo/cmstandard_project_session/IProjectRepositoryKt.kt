/*
 * Extension helpers that find and refresh the workspace layer last used to create features. Lookup
 * orders gpkg_layer entries newest-first by objectCreationDate and returns the first loaded map
 * layer whose geometry type matches. Updating stamps the current time on the matching workspace
 * layer and saves with the after-add-source state.
 */
@file:JvmName("IProjectRepositoryKt")

package com.zenvozo.cmstandard_project_session

import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.view.map.MapView

import java.util.Calendar

/**
 * 获取地图上上次创建的矢量地物层
 * */
internal fun IProjectRepository.projectRepoGetLastCreationLayer(type: Geometry.Type, mapView: MapView?) : GPKGMapLayer? {
    val sortedLayers = (this@projectRepoGetLastCreationLayer.projectRepoWorkspace?.layers ?: emptyList())
        .filter { it.matchType("gpkg_layer") }
        .sortedBy { it.objectCreationDate }
        .reversed()

    val loadedLayers = mapView?.layers?.filter { it is GPKGMapLayer && it.isLoad }

    sortedLayers.forEach {
        // A workspace layer with no loaded counterpart gives null, whose type never equals type,
        // so it is skipped.
        val mapLayer = loadedLayers?.firstOrNull { mapLayer -> it.matchLayer(mapLayer) } as? GPKGMapLayer
        if (mapLayer?.featureClass?.geometryType == type) {
            return mapLayer
        }
    }

    return null
}
/**
 * 更新上一次创建地物的图层
 * */
internal fun IProjectRepository.projectRepoUpdateLastCreationLayer(layer: GPKGMapLayer) {
    val sourceLayer = this@projectRepoUpdateLastCreationLayer.projectRepoWorkspace?.layers?.firstOrNull { it.matchLayer(layer) }
    sourceLayer?.objectCreationDate = Calendar.getInstance()
    this@projectRepoUpdateLastCreationLayer.projectRepoSave(ProjectSavingState.Creatable.AFTER_ADD_SOURSE())
}
