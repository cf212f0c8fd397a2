/*
 * Finds the loaded legend layer of source type "gpkg_layer" that matches a map layer or a source
 * uid. Each execute call reports exactly one callback. The scan of repository.legendLayers runs on
 * backgroundThread, and its result is posted to mainThread. A null or unloaded input is reported
 * as not found at once, on the caller's thread.
 */
package com.zenvozo.cm_basic

import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.threading.IBackgroundThread
import com.zenvozo.threading.IMainThread

class SelectLayerTask(
    var mainThread: IMainThread,
    var backgroundThread: IBackgroundThread,
    var repository: ILegendLayersRepository
) {

    interface Callback {

        fun onLegendLayerFound(legendLayerImpl: LegendLayerImpl)

        fun onLegendLayerNotFound()
    }

    fun execute(
        mapLayer: MapLayer?,
        callback: Callback
    ) {
        // This early answer is not posted, so it runs before execute returns.
        if (mapLayer == null || !mapLayer.isLoad) {
            callback.onLegendLayerNotFound()
            return
        }
        backgroundThread.post {
            for (item in repository.legendLayers) {
                if (item.isLoad() && item.source.type == "gpkg_layer") {
                    // Loaded gpkg items whose deleted source no longer exists are skipped, and
                    // scanning continues with the items after them.
                    if (item.source is DeletedSource && !(item.source as DeletedSource).exists()) {
                        continue
                    }
                    // Matches by equality with the item's map layer; the first match in repository
                    // order wins.
                    if (mapLayer == item.mapLayer) {
                        mainThread.post {
                            callback.onLegendLayerFound(item)
                        }
                        // Leaves the background lambda so that the not-found post below is
                        // skipped.
                        return@post
                    }
                }
            }
            mainThread.post {
                callback.onLegendLayerNotFound()
            }
        }
    }

    fun execute(
        uid: String?,
        callback: Callback
    ) {
        // A null uid is reported at once on the caller's thread, like an unloaded map layer.
        if (uid == null) {
            callback.onLegendLayerNotFound()
            return
        }
        backgroundThread.post {
            for (item in repository.legendLayers) {
                if (item.isLoad() && item.source.type == "gpkg_layer") {
                    if (item.source is DeletedSource && !(item.source as DeletedSource).exists()) {
                        continue
                    }
                    // Same scan as the map-layer overload, but it matches the source uid instead.
                    if (uid == item.source.uid) {
                        mainThread.post {
                            callback.onLegendLayerFound(item)
                        }
                        return@post
                    }
                }
            }
            mainThread.post {
                callback.onLegendLayerNotFound()
            }
        }
    }

}
