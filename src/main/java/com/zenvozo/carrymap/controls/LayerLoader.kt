package com.zenvozo.carrymap.controls

import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.task.Task
import com.zenvozo.carrymap.sdk.map.layer.MapLayer

/**
 * Loads map layers off the main thread. The callback runs on the main thread once the layer is
 * loaded, at once when it already is; no layer, a layer that fails to load, or a load cancelled
 * through the dispose helper, calls nothing.
 */
class LayerLoader(private val disposeHelper: DisposeHelper) {

    fun interface Callback {
        fun onLoad(layer: MapLayer)
    }

    fun waitLoad(mapLayer: MapLayer?, callback: Callback) {
        mapLayer ?: return
        if (mapLayer.isLoad) {
            callback.onLoad(mapLayer)
            return
        }
        object : Task<Void, Void, Boolean>(disposeHelper) {
            override fun onBackground(vararg params: Void): Boolean = mapLayer.load()

            override fun onFinished(loaded: Boolean?) {
                if (loaded == true) callback.onLoad(mapLayer)
            }
        }.execute()
    }
}
