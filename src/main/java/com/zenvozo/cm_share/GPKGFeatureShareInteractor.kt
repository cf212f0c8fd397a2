/*
 * Builds the share sources for one feature of a GPKG layer. loadSources starts the load and then
 * blocks the caller while a coroutine on the default dispatcher waits for it to finish. It then
 * calls completion on the caller's thread. If the layer did not load, completion gets an empty
 * list.
 */
package com.zenvozo.cm_share

import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class GPKGFeatureShareInteractor(
    val layer: GPKGMapLayer,
    val oid: Long,
    val gpxFields: GPXFields
) : IShareInteractor {

    private var job: Job? = null

    private val scope = CoroutineScope(Dispatchers.Default)

    override fun loadSources(completion: (List<IShareSource>) -> Unit) {

        layer.load()
        // Blocks the caller until the layer has finished loading
        runBlocking {
            job = scope.launch {
                layer.waitLoad()
            }
            job?.join()

            if (!layer.isLoad) {

                completion.invoke(listOf())
            } else {

                val list = mutableListOf<IShareSource>()
                list.add(GPKGFeatureShareSource.GPKG(layer, oid, scope))
                list.add(GPKGFeatureShareSource.KMZ(layer, oid, scope))
                list.add(GPKGFeatureShareSource.SHAPE(layer, oid, scope))

                // GPX is offered only for non-polygon geometry, so a polygon gets three sources
                // and other types get four.
                if (layer.featureLayer.featureClass.geometryType != Geometry.Type.POLYGON)
                    list.add(GPKGFeatureShareSource.GPX(layer, oid, gpxFields, scope))

                completion.invoke(list)
            }
        }
    }
}
