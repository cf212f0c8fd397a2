/*
 * Map layer that draws every feature class in the graphic notes GeoPackage and finds the note
 * under a tapped point. It builds a Map from featureLayers on first access or in createService,
 * and replacing the file rebuilds it. Each build reopens the file, so notes saved by the
 * interactor appear on the next build. identifyNote takes the first feature hit and looks up its
 * feature class by layer name. It returns a GraphicNote.Feature that holds the feature's id, the
 * file, the class name and the extent in the map's spatial reference.
 */
package com.zenvozo.graphic_notes

import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.carto.LayerSerializer
import com.zenvozo.carrymap.sdk.carto.Map
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.layer.DynamicMapLayer
import com.zenvozo.carrymap.sdk.map.renderer.DynamicRenderer
import com.zenvozo.carrymap.sdk.map.service.DynamicService
import com.zenvozo.carrymap.sdk.map.service.MapServiceLayerFeature

import java.io.File

class GraphicNoteLayer(file: File): DynamicMapLayer(false) {

    companion object {

        const val TYPE_ID = "GraphicNotes"

        fun create(projectDir: String): GraphicNoteLayer {
            return GraphicNoteLayer(File(projectDir,".graphic_notes.gpkg"))
        }
    }

    var file: File = file
        set(value) {
            field = value
            _map?.let {
                removeMap(it)
                val new = createMap()
                _map = new
                (mapRenderer as? DynamicRenderer)?.addMap(new)
            }
        }

    /**
     * The map is left out of serialization and is rebuilt on demand.
     */
    @Transient
    private var _map: Map? = null
    override val map: Map get() {
        return _map ?: createMap().also {
            _map = it
        }
    }

    override fun createService(): DynamicService {
        // Any previous map is disposed before it is replaced, so the service always wraps a map
        // built from the current file.
        _map?.dispose()
        _map = createMap()
        return DynamicService(map)
    }

    override val source: String get() {
        return file.absolutePath
    }

    override val type: String get() {
        return TYPE_ID
    }

    override fun dispose() {
        super.dispose()
        _map?.dispose()
    }

    private fun createMap(): Map {
        // Each call reads featureLayers again, which reopens the file.
        return Map().also { map ->
            featureLayers.forEach { map.layers.add(it) }
        }
    }

    /**
     * Looks at the first hit only. Returns null when nothing is hit, the map state has no spatial
     * reference, or the hit lacks an oid or layer name. It also returns null when there is no
     * geometry extent or no layer of that name.
     */
    fun identifyNote(geoPoint: GeoPoint, mapState: MapState, trackCancel: TrackCancel?): GraphicNote.Feature? {
        val cursor = identify(geoPoint, mapState, trackCancel)
        val feature = cursor.nextMapServiceFeature()
        cursor.dispose()
        if (feature == null) return null
        val spatialReference = mapState.spatialReference
        if (spatialReference == null) {
            feature.dispose()
            return null
        }
        // The oid, geometry and layer name are read before the feature is disposed.
        val oid = feature.oid
        val geometry = feature.geometry
        val layerName = (feature as? MapServiceLayerFeature)?.layerName
        feature.dispose()
        if (oid != null && layerName != null) {
            var extent: Envelope? = null
            if (geometry != null) {
                // The extent is reprojected into the map's spatial reference, so it can be
                // compared with the visible map.
                extent = geometry.extent?.castToProjection(spatialReference)
            }
            if (extent != null) {
                val fc = getFeatureClass(layerName)
                if (fc != null) {
                    val noteName = fc.name
                    fc.dispose()
                    return GraphicNote.Feature(oid.toLong(), file, noteName, extent)
                } else return null
            } else return null
        } else return null
    }

    /**
     * Takes the first layer whose name equals layerName, then disposes every loaded layer before
     * returning.
     */
    private fun getFeatureClass(layerName: String): FeatureClass? {
        val layers = featureLayers
        var result: FeatureClass? = null
        for (layer in layers) {
            if (layer.name == layerName) {
                result = layer.featureClass
                break
            }
        }
        layers.forEach {
            it.dispose()
        }
        return result
    }

    /**
     * Opens a new workspace on each access and disposes it once its feature classes are open. Any
     * failure yields an empty list, so the map draws nothing.
     */
    private val featureLayers: List<FeatureLayer> get() {
        return try {
            val ws = GPKGWorkspace(file, false, false, false)
            val names = ws.dataSetNames
            val list = arrayListOf<FeatureLayer>()
            for (name in names) {
                (ws.openDataSet(name) as? FeatureClass)?.let {
                    list.add(LayerSerializer.load(it))
                }
            }
            ws.dispose()
            list
        } catch (e: Exception) {
            emptyList()
        }
    }
}
