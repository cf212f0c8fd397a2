/*
 * Wraps a reference-counted engine feature handle, and each property asks the engine again on
 * every access. Geometry and spatial reference turn into null when the engine returns a zero
 * handle. identifyRow is null here and is open so that subclasses such as the cluster feature can
 * classify the result.
 */
package com.zenvozo.carrymap.sdk.map.service

import com.zenvozo.carrymap.sdk.Native
import com.zenvozo.carrymap.sdk.RCNativeObject
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference

open class MapServiceFeature(handle: Long) : RCNativeObject(handle), IMapServiceFeature {
    open val identifyRow: FeatureType?
        get() = null

    // The engine returns keys and values alternately; a trailing unpaired item is ignored.
    val attributes: Map<String, Any>
        get() {
            return Native.MapServiceFeatureGetAttributes(getHandle()).asList().windowed(2, 2).mapNotNull {
                val first = it[0] as? String
                val second = it[1]
                // A pair whose key is not a String is dropped, and a null value becomes an empty
                // string; with duplicate keys, toMap keeps the last value.
                if (first == null)
                    null
                else if (second == null)
                    first to ""
                else
                    first to second
            }.toMap()
        }

    val oid: Long?
        get() = Native.MapServiceFeatureGetOid(getHandle()) as Long?

    val geometry: Geometry?
        get() {
            val handle: Long = Native.MapServiceFeatureGetGeometry(getHandle())
            return if (handle != 0L) {
                // The geometry is tagged with this feature's spatial reference, which is read by
                // another engine call.
                Geometry(handle, spatialReference)
            } else
                null
        }


    open val spatialReference: SpatialReference?
        get() {
            val handle: Long = Native.MapServiceFeatureGetSpatialReference(getHandle())
            return if (handle != 0L) {
                SpatialReference(handle)
            } else
                null
        }
}
