/*
 * Plain holder for a cluster's extent, member count, radius, layer and member object ids.
 */
package com.zenvozo.carrymap.sdk.map.service

import com.zenvozo.carrymap.sdk.geometry.Envelope

class ClusterFeature(
    val extent: Envelope,
    val count: Int,
    val radius: Double,
    val layerId: Int?,
    val layerName: String?,
    val oids: List<Long>
)
