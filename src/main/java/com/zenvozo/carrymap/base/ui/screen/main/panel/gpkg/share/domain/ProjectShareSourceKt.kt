/*
 * Turns a project manager's workspace into a MapPackage. The package name comes from the project
 * source and the view position from the map state when one is given. Each layer that can provide a
 * package source contributes one, in workspace order.
 */
@file:JvmName("ProjectShareSourceKt")

package com.zenvozo.carrymap.base.ui.screen.main.panel.gpkg.share.domain

import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cmprj.MapPackage
import com.zenvozo.cmprj.getPackagePosition
import com.zenvozo.cmprj.getPosition
import com.zenvozo.cmprj.toLegend

internal fun ProjectManager.exportToMapPackage(mapState: MapState?): MapPackage {
    val name = source.name
    // Falls back to the workspace position when mapState is null or yields no package position.
    val position = mapState?.getPackagePosition() ?: workspace.getPosition()
    val mp = MapPackage(name, position)

    workspace.layers.forEach { layer ->
        val ps = layer.getPackageSource(source) ?: return@forEach
        ps.caption = layer.name
        ps.visible = layer.isVisible
        ps.objectCreationDate = layer.objectCreationDate?.timeInMillis
        if (ps.type == MapPackage.SourceType.cmf) {
            val layers = layer.layers
            if (layers.isNotEmpty())
                // Only cmf sources get a legend, built from their sublayers. An empty sublayer
                // list leaves the legend unset.
                ps.legend = layers.toLegend()
        }
        mp.sources.add(ps)
    }

    return mp
}
