/*
 * Bundles what a map service identify request needs. Point, geometry, tolerance and the
 * return-geometry flag are read through from the wrapped IdentifyParameters, while the map
 * position, scale, spatial reference and view size are stored here. The first constructor takes a
 * bare spatial reference, sets the scale to 1 and the size to 0; the second copies these from a
 * MapState and uses the dynamic layer as the identify target. Either way, identifyType is stored
 * as an IdentifyType ordinal.
 */
package com.zenvozo.carrymap.sdk.map.service

import android.graphics.Rect

import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.identify.Identifiable
import com.zenvozo.carrymap.sdk.identify.IdentifyParameters
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.layer.DynamicMapLayer

import java.io.Serializable

class MapServiceIdentifyParameters : Serializable {
    val labelPoint: GeoPoint
        get() {
            return this.identifyParameters.geoPoint
        }

    val geometry: Geometry
        get() {
            return this.identifyParameters.identifyGeometry
        }

    val tolerance: Int
        get() {
            return this.identifyParameters.tolerance
        }

    val isReturnGeometry: Boolean
        get() {
            return this.identifyParameters.isReturnGeometry
        }

    enum class IdentifyType {
        TOP,
        VISIBLE,
        ALL
    }

    var layerIds: IntArray? = null

    var layerDefs: Map<Int, QueryFilter> = HashMap()

    lateinit var identifyParameters: IdentifyParameters

    lateinit var mapPosition: GeoPoint

    var planarScale: Double = 0.0

    lateinit var spatialReference: SpatialReference

    var width: Int = 0

    var height: Int = 0

    var identifiable: Identifiable? = null

    /**
     * Holds an IdentifyType ordinal: TOP is 0, VISIBLE is 1 and ALL is 2, so reordering the enum
     * changes the stored values.
     */
    var identifyType: Int = 0

    var dynamicLayer: DynamicMapLayer? = null

    constructor(identifyParameters: IdentifyParameters,spatialReference: SpatialReference,identifiable: Identifiable?) {
        this.identifyParameters = identifyParameters
        mapPosition = identifyParameters.getGeoPoint()
        planarScale = 1.0
        this.spatialReference = spatialReference
        width = 0
        height = 0
        this.identifiable = identifiable
        identifyType = IdentifyType.VISIBLE.ordinal
    }

    @JvmOverloads
    constructor(
        identifyParameters: IdentifyParameters,
        mapState: MapState,
        dynamicLayer: DynamicMapLayer?,
        identifyType: IdentifyType = IdentifyType.VISIBLE
    ) {
        this.identifyParameters = identifyParameters
        mapPosition = mapState.position.clone()
        planarScale = mapState.planarScale
        spatialReference = mapState.spatialReference
        // The size comes from the device rectangle, so a rect from (0,0) to (1080,1920) gives a
        // width of 1080 and a height of 1920.
        val rect: Rect = mapState.deviceRect
        width = rect.width()
        height = rect.height()
        this.dynamicLayer = dynamicLayer
        // identifiable follows dynamicLayer, so a null layer leaves the request without an
        // identify target.
        identifiable = dynamicLayer
        this.identifyType = identifyType.ordinal
    }
}
