/*
 * Tags an identify result by the kind of layer it came from; each variant carries its own feature
 * object beside the shared attribute map.
 */
package com.zenvozo.carrymap.sdk.map.service

import com.zenvozo.carrymap.sdk.detected.DetectRow

sealed class FeatureType(val attributes: Map<String, Any>) {
    class FROM_FEATURE_LAYER(
        val feature: DetectRow?,
        attributes: Map<String, Any>,
        val oid: Long,
        val layerId: Int?,
        val layerName: String?
    ) : FeatureType(attributes) {
        /**
         * Takes the oid and layer name from the row, while attributes stay empty and the layer id
         * stays null.
         */
        constructor(feature: DetectRow) : this(
            feature,
            emptyMap(),
            feature.oid,
            null,
            feature.layer?.name
        )
    }


    class FROM_CLUSTER_LAYER(val feature: ClusterFeature, attributes: Map<String, Any>) :
        FeatureType(attributes)

    class FROM_RASTER_LAYER(val feature: RasterFeature, attributes: Map<String, Any>) :
        FeatureType(attributes)
}
