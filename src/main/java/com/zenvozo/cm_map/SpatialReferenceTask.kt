/*
 * Checks whether an added layer's spatial reference matches the map's, reporting through the
 * callback. It loads the initial layer, then the added layer, and compares them only after both
 * loads succeed. A failed load reports onLayerNotLoaded with that layer. A gpkg_layer, or a null
 * loaded layer, counts as same. cancel() makes later successful loads return without calling back.
 */
package com.zenvozo.cm_map

import com.zenvozo.carrymap.controls.LayerLoaderTask
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.cm_basic.LegendLayerImpl

class SpatialReferenceTask : ITask {
    /**
     * Reset at each execute and checked when each load succeeds, so a cancelled run returns
     * without reaching the callback.
     */
    private var isCancelled = false

    interface Callback {
        fun onSpatialReferenceSame()
        fun onSpatialReferenceDifferent()
        fun onLayerNotLoaded(legendLayer: LegendLayerImpl)
    }

    fun execute(
        addedLayer: LegendLayerImpl,
        initialLayer: LegendLayerImpl,
        mapSpatialReference: SpatialReference?,
        isContainsCmf: Boolean,
        callBack: Callback
    ) {
        // Clears a cancel from an earlier run so the same instance can be executed again.
        isCancelled = false

        LayerLoaderTask().execute(initialLayer.mapLayer, object : LayerLoaderTask.Callback {
            override fun onLoaded(mapLayer: MapLayer?) {
                if (isCancelled) {
                    return
                }

                if (mapLayer != null) {
                    // A gpkg_layer initial layer skips loading the added layer and is reported as
                    // same, unless isContainsCmf is true.
                    if (initialLayer.mapLayer?.type != "gpkg_layer" || isContainsCmf) {
                        LayerLoaderTask().execute(addedLayer.mapLayer,
                            object : LayerLoaderTask.Callback {
                                override fun onLoaded(mapLayer: MapLayer?) {
                                    if (isCancelled) {
                                        return
                                    }

                                    mapLayer?.let {
                                        // An added gpkg_layer, like a null loaded layer, falls
                                        // through to onSpatialReferenceSame below.
                                        if (it.type != "gpkg_layer") {

                                            val addedLayerSpatialRef =
                                                addedLayer.mapLayer?.spatialReference

                                            // The passed map reference wins, and the initial
                                            // layer's reference is used only when it is null.
                                            val mapSpatialRef: SpatialReference? =
                                                mapSpatialReference
                                                    ?: initialLayer.mapLayer?.spatialReference

                                            // Compared with equals, and a null added reference
                                            // counts as same whatever the map reference is.
                                            if (addedLayerSpatialRef != null && addedLayerSpatialRef != mapSpatialRef) {
                                                callBack.onSpatialReferenceDifferent()
                                            } else {
                                                callBack.onSpatialReferenceSame()
                                            }

                                            // Skips the fallback call below, so the callback fires
                                            // exactly once per load.
                                            return
                                        }
                                    }

                                    callBack.onSpatialReferenceSame()
                                }

                                override fun onLoadFailed() {
                                    callBack.onLayerNotLoaded(addedLayer)
                                }
                            })
                    } else {
                        callBack.onSpatialReferenceSame()
                    }
                } else {
                    // A null initial layer after loading is reported as same, not as a failure.
                    callBack.onSpatialReferenceSame()
                }
            }

            override fun onLoadFailed() {
                callBack.onLayerNotLoaded(initialLayer)
            }
        })
    }

    override fun cancel() {
        isCancelled = true
    }
}
