/*
 * Turns this feature's attribute map into a cluster description and wraps it as a cluster-layer
 * identify result.
 */
package com.zenvozo.carrymap.sdk.map.service

import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.identify.Identifiable

class MapServiceClusterFeature(handle: Long, val identifiable: Identifiable) :
    MapServiceFeature(handle) {

    override val identifyRow: FeatureType
        get() {
            val attributes = this.attributes
            // A missing or non-Double bound becomes 0.0, so a feature without bounds yields a
            // zero-sized envelope at 0,0.
            val minx = attributes["minx"] as? Double? ?: 0.0
            val miny = attributes["miny"] as? Double? ?: 0.0
            val maxx = attributes["maxx"] as? Double? ?: 0.0
            val maxy = attributes["maxy"] as? Double? ?: 0.0
            val extent = Envelope(minx, miny, maxx, maxy, spatialReference)
            // Only a boxed Int counts, so a feature_count of any other type gives 0.
            val count = attributes["feature_count"] as? Int? ?: 0
            val radius = attributes["radius"] as? Double? ?: 0.0
            val layerId = attributes["layer_id"] as? Int?
            val layerName = attributes["layer_name"] as? String?
            val oids =
                (attributes["oids"] as? String?)?.split(",")?.map { it.toLongOrNull() ?: -1L }
                    ?: emptyList()
            // oids come from a comma-separated string: "7,x,9" gives [7, -1, 9], and an empty
            // string gives [-1].
            val feature = ClusterFeature(extent, count, radius, layerId, layerName, oids)
            return FeatureType.FROM_CLUSTER_LAYER(feature, attributes)
        }

}
