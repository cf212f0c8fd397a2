/*
 * Runs an identify query at a map point and delivers up to five feature rows, plus any cluster
 * feature, to a Callback. execute chooses the thread by layer count, and getTask queries each
 * eligible layer. getTask then posts to the main thread, where getDetectRows starts a new Thread
 * to walk the results and hands them back through the main Looper. The trackCancel field is shared
 * across calls, so each new query cancels the token of the previous one.
 */
package com.zenvozo.cm_identify

import android.os.Handler
import android.os.Looper
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.carrymap.sdk.detected.DetectResult
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.identify.Identifiable
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.map.service.ClusterFeature
import com.zenvozo.carrymap.sdk.map.service.FeatureType
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.graphic_notes.GraphicNoteLayer
import com.zenvozo.threading.IBackgroundThread
import com.zenvozo.threading.IMainThread
import java.lang.ref.WeakReference

class IdentifyInteractor(
    var mainThread: IMainThread,
    var backgroundThread: IBackgroundThread,
    mapView: MapView?,
    var callback: Callback?
) {
    /**
     * Held weakly so the interactor does not keep the map view alive; once it is cleared, execute
     * finds no layers and reports an empty result.
     */
    private val _mapView = if (mapView != null) WeakReference(mapView) else null
    var trackCancel: TrackCancel? = null

    companion object {
        const val LAYERS_SIZE_FOR_MAIN_THREAD = 10
    }

    interface Callback {
        fun onIdentifyLoaded(geoPoint: GeoPoint, rows: List<DetectRow>, clusterFeature: ClusterFeature?)
    }

    fun execute(geoPoint: GeoPoint, mapState: MapState?) {
        if (mapState == null) {
            callback?.onIdentifyLoaded(geoPoint, emptyList(), null)
            return
        }
        val layers = _mapView?.get()?.layers ?: emptyList()
        if (layers.isEmpty()) {
            callback?.onIdentifyLoaded(geoPoint, emptyList(), null)
            return
        }
        // For example, 11 layers are queried on the background thread, while 10 or fewer run on
        // the main thread.
        if (layers.size > LAYERS_SIZE_FOR_MAIN_THREAD) {
            backgroundThread.post { getTask(geoPoint, mapState, layers) }

        } else {
            mainThread.post { getTask(geoPoint, mapState, layers) }

        }
    }

    private fun getTask(geoPoint: GeoPoint, mapState: MapState, layers: List<MapLayer>) {
        try {
            // Cancels the token handed to the previous query before replacing it with a fresh one.
            trackCancel?.cancel()
            trackCancel = TrackCancel()
            val detectResults = mutableListOf<DetectResult>()
            for (layer in layers) {
                if (layer is Identifiable) {
                    // Only loaded, visible layers with a nonzero priority that are not graphic
                    // notes are queried, and null results are skipped.
                    if (layer.isLoad && layer.isVisible
                        && layer.priority != 0
                        && layer !is GraphicNoteLayer
                    ) {
                        layer.identify(geoPoint, mapState, trackCancel)?.let {
                            detectResults.add(it)
                        }
                    }
                }
            }
            mainThread.post {
                getDetectRows(detectResults) { cluster, rows ->
                    callback?.onIdentifyLoaded(geoPoint, rows, cluster)
                }
            }

        } catch (e: Exception) {
            // On any failure the callback still fires, with no rows and no cluster.
            mainThread.post { callback?.onIdentifyLoaded(geoPoint, emptyList(), null) }
        }
    }

    private fun getDetectRows(
        detectResults: List<DetectResult>,
        completion: (ClusterFeature?, List<DetectRow>) -> Unit
    ) {
        Thread {
            val detectRows = mutableListOf<DetectRow>()
            var cluster: ClusterFeature? = null
            try {
                // At most five feature rows are collected over all results
                var count = 0
                for (detectResult in detectResults) {
                    // Pulls features from one result until it runs out or the shared limit is hit.
                    // The break leaves only this do-while, so each later result is still visited
                    // but stops at once.
                    do {
                        if (count >= 5) break
                        val featureType = detectResult.next() ?: break
                        when (featureType) {
                            is FeatureType.FROM_CLUSTER_LAYER -> {
                                // A later cluster replaces an earlier one, so only the last one
                                // seen is reported.
                                cluster = featureType.feature
                            }
                            is FeatureType.FROM_FEATURE_LAYER -> {
                                val feature = featureType.feature
                                // Features without a label point are dropped and do not count
                                // toward the limit.
                                if (feature != null && feature.labelPoint != null) {
                                    detectRows.add(feature)
                                    count++
                                }
                            }
                            is FeatureType.FROM_RASTER_LAYER -> {

                            }
                        }

                    } while (true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Rows gathered before an exception are still delivered, on the main thread.
            Handler(Looper.getMainLooper()).post {
                completion.invoke(cluster, detectRows)
            }
        }.start()
    }
}
