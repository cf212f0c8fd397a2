/*
 * Serializable record of the open map's project pointer and legend layers, passed through bundles
 * or intents by its serializer under one key. contains tells whether an explorer item's source
 * pointer matches the project or any layer.
 */
package com.zenvozo.cm_basic

import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import java.io.File
import java.io.Serializable

class CurrentMapData : Serializable {

    var legendLayers: List<LegendLayerImpl>
        get() = _legendLayers ?: listOf()
        set(value) {
            _legendLayers = value
        }
    var projectPointer: String
        get() = _projectPointer ?: ""
        set(value) {
            _projectPointer = value
        }

    fun contains(item: Item): Boolean {
        val pointer = item.source.pointer
        if(_projectPointer == pointer) return true

        for(layer in legendLayers) {
            var subtypeCheck = false
            layer.source.let {
                // For gpkg_layer sources, only the pointer up to its last separator is compared,
                // e.g. "/data/map.gpkg/roads" matches an item pointer "/data/map.gpkg".
                if(it.type == "gpkg_layer") subtypeCheck = it.pointer!!.substring(0, it.pointer.lastIndexOf(File.separator)) == pointer
            }

            if(layer.source.pointer == pointer || subtypeCheck) return true
        }
        return false
    }


    companion object {
        val serializer = object : DESerializer<CurrentMapData>(){override val key: String = "currentMapData"}
    }

    private var _legendLayers: List<LegendLayerImpl>? = null
    private var _projectPointer: String? = null
}
