/*
 * Builds a legend layer from a row's editable layer, wrapping the layer's file as a GeoPackage
 * source.
 */
package com.zenvozo.cmstandard_creation_info

import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.sdk.SDKObservable
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_row.StoreRow

internal fun StoreRow.getLegendLayerImpl(): LegendLayerImpl? {

    // A row with no editable layer yields null.
    val layer = getEditableLayer() ?: return null
    val source = FileSource(SourceImpl(layer.file.absolutePath, "gpkg"))
    val gpkgSource = GpkgSource(source)


    // The current name and description are pushed back into the layer's title and description
    // observables, then handed to the legend layer.
    val name = layer.name
    val description = layer.description

    (layer.titleObservable as SDKObservable<String?>).accept(name, true)
    (layer.descriptionObservable as SDKObservable<String?>).accept(description, true)

    return LegendLayerImpl(gpkgSource, layer, name, description)
}
