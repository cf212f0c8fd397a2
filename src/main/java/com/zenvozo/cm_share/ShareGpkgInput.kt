/*
 * Bundles the dialog's string resource ids, choosable formats, GeoPackage source and loaded layer,
 * GPX fields and the selection callback for sharing.
 */
package com.zenvozo.cm_share

import com.zenvozo.carrymap.dialog.model.ChooseItem
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.GpkgSource

data class ShareGpkgInput(
    val dialogHeaderRID : Int,
    val dialogMessageRID : Int,
    val cancelRID : Int,
    val types : List<ChooseItem>,
    val source : GpkgSource,
    val loadedLayer : GPKGMapLayer?,
    val gpxFields : GPXFields,
    val onItemSelected : ( (type : FormatLayerType) -> Unit)?
) {
    /**
     * Declared outside the constructor, so data-class equals, hashCode, copy and toString ignore
     * it.
     */
    var fileName : String? = null
}
