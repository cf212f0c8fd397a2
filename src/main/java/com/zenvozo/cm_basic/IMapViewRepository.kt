/*
 * Exposes what a map view is built from: spatial reference, ordered map layer list, map state and
 * whether layers are drawn.
 */
package com.zenvozo.cm_basic

import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.layer.MapLayer

import java.util.LinkedList

interface IMapViewRepository {

    val spatialReference: SpatialReference
    val layers: LinkedList<MapLayer>
    val mapState: MapState

    val isDrawLayers: Boolean
}
