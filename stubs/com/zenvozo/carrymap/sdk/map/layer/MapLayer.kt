// Stand-in for the map engine's MapLayer: a layer of the map view (a map file, a GeoPackage, an online
// service). It loads its data (load/waitLoad, isLoad), has a spatial reference and extent, and while it is in a
// map view it has a renderer (mapRenderer), made by createRenderer for the view's controller.
package com.zenvozo.carrymap.sdk.map.layer

import com.zenvozo.carrymap.sdk.IDisposable
import com.zenvozo.carrymap.sdk.SDKObservable
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.MapController
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer

import java.io.Serializable
import java.util.UUID

abstract class MapLayer : ILayer, IVisibilityLayer, IDisposable, Serializable {
    override val uid: String = UUID.randomUUID().toString()

    /** Where the layer's data is (a file path or an address). */
    abstract val source: String

    abstract override val type: String

    /** Empty when the layer has no name of its own. */
    override val name: String?
        get() = ""

    @JvmField
    val titleObservable = SDKObservable("")

    @JvmField
    val descriptionObservable = SDKObservable("")

    /** The layer's description, as its description observable holds it. */
    open val description: String?
        get() = descriptionObservable.currentValue

    /** Drawing order in the map view: 0 is the base layer, drawn first. */
    var priority: Int = 1

    override var isVisible: Boolean = true
        set(value) {
            field = value
            mapRenderer?.isVisible = value
        }

    open val spatialReference: SpatialReference
        get() = SpatialReference.unknown()

    open val fullExtent: Envelope
        get() = Envelope.empty()

    @Transient
    var mapRenderer: MapRenderer? = null
        private set

    @Transient
    @Volatile
    var isLoad: Boolean = false
        private set

    @Volatile
    var isDispose: Boolean = false
        private set

    /** Opens the layer's data; throws when it can't. Runs once per load. */
    protected abstract fun onLoad()

    /** The renderer that draws the loaded layer in the map view of the controller. */
    protected abstract fun createRenderer(mapController: MapController): MapRenderer

    /** Loads the layer if it isn't loaded; false when loading failed. */
    @Synchronized
    fun load(): Boolean {
        if (!isLoad && !isDispose) {
            try {
                onLoad()
                isLoad = true
            } catch (e: Exception) {
                isLoad = false
            }
        }
        return isLoad
    }

    /** Waits until the layer is loaded (loading it here if needed). */
    fun waitLoad(): Boolean = load()

    protected fun assertNotLoad() {
        if (!isLoad)
            throw IllegalStateException("Layer is not loaded.")
    }

    /** Gives the loaded layer a renderer in the map view of the controller (the map view calls this). */
    @Synchronized
    fun attach(mapController: MapController): MapRenderer? {
        if (mapRenderer == null && isLoad && !isDispose) {
            mapRenderer = createRenderer(mapController).also { it.isVisible = isVisible }
        }
        return mapRenderer
    }

    /** Drops the renderer when the layer leaves the map view. */
    @Synchronized
    fun detach() {
        mapRenderer?.dispose()
        mapRenderer = null
    }

    override fun dispose() {
        detach()
        isDispose = true
    }
}
