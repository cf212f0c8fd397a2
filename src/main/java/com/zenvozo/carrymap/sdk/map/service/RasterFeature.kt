/*
 * Plain holder for a raster layer hit's name, id and attributes.
 */
package com.zenvozo.carrymap.sdk.map.service

class RasterFeature(
    val layerName: String?,
    val layerID: Int?,
    val attributes: Map<String,Any>
)
