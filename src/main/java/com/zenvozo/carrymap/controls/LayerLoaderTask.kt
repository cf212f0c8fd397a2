package com.zenvozo.carrymap.controls

import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.task.Task
import com.zenvozo.carrymap.sdk.map.layer.MapLayer

/**
 * Loads one map layer off the main thread and reports on the main thread whether it loaded. A
 * missing layer is reported as loaded, with null.
 */
class LayerLoaderTask {

    interface Callback {
        fun onLoaded(mapLayer: MapLayer?)
        fun onLoadFailed()
    }

    private val disposeHelper = DisposeHelper()

    fun execute(mapLayer: MapLayer?, callback: Callback) {
        object : Task<Void, Void, Boolean>(disposeHelper) {
            override fun onBackground(vararg params: Void): Boolean = mapLayer?.load() ?: true

            override fun onFinished(loaded: Boolean?) {
                if (loaded == true) callback.onLoaded(mapLayer) else callback.onLoadFailed()
            }
        }.execute()
    }
}
