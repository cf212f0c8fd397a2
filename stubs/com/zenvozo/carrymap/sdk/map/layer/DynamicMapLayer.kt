// Stand-in for the map engine's DynamicMapLayer: a map view layer that shows a carto Map (a map file's map, the
// graphic notes) through the DynamicService it creates when loaded. Its child layers are the map's layers, and
// it identifies the map's features at a point. clustering: whether dense features are drawn as clusters (the
// stand-in draws every feature; the callers pass false).
package com.zenvozo.carrymap.sdk.map.layer

import com.zenvozo.carrymap.sdk.carto.Layers
import com.zenvozo.carrymap.sdk.carto.Map
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.identify.Identifiable
import com.zenvozo.carrymap.sdk.identify.IdentifyParameters
import com.zenvozo.carrymap.sdk.map.MapController
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.renderer.DynamicRenderer
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer
import com.zenvozo.carrymap.sdk.map.service.DynamicService
import com.zenvozo.carrymap.sdk.map.service.MapServiceFeatureCursor
import com.zenvozo.carrymap.sdk.map.service.MapServiceIdentifyParameters
import com.zenvozo.carrymap.sdk.util.SDKUtils

import java.io.IOException

abstract class DynamicMapLayer(private val clustering: Boolean) : MapLayer(), IGroupLayer, Identifiable {
    @Transient
    private var service: DynamicService? = null

    /** The service of the layer's map; null when the map can't be opened. */
    protected abstract fun createService(): DynamicService?

    open val map: Map
        get() = service?.map ?: throw IllegalStateException("Layer is not loaded.")

    override val layers: Layers
        get() = map.layers

    override val name: String?
        get() = if (isLoad) map.name else null

    override val spatialReference: SpatialReference
        get() = if (isLoad) map.spatialReference ?: SpatialReference.unknown() else SpatialReference.unknown()

    override val fullExtent: Envelope
        get() = if (isLoad) map.fullExtent ?: Envelope.empty() else Envelope.empty()

    override fun onLoad() {
        service = createService() ?: throw IOException("The map of $source can't be opened.")
    }

    override fun createRenderer(mapController: MapController): MapRenderer =
        DynamicRenderer(service!!, mapController)

    /** The map is no longer drawn by the layer's renderer. */
    fun removeMap(map: Map) {
        (mapRenderer as? DynamicRenderer)?.removeMap(map)
    }

    /** The features of the map at the point (within the identify tolerance) in the map view's state. */
    override fun identify(point: GeoPoint, mapState: MapState, trackCancel: TrackCancel?): MapServiceFeatureCursor {
        assertNotLoad()
        val tolerance = SDKUtils.dipToPixel(IDENTIFY_TOLERANCE_DP).toInt()
        val parameters = MapServiceIdentifyParameters(IdentifyParameters(point, null, tolerance, true), mapState, this)
        return service!!.identify(parameters, false, trackCancel)
    }

    private companion object {
        /** How far from the point (in dp of the screen) a feature is found. */
        const val IDENTIFY_TOLERANCE_DP = 12f
    }

    override fun dispose() {
        super.dispose()
        service?.dispose()
        service = null
    }
}
