/*
 * Serializable journal entry: a guid, a display name and a private geometry type that trackType
 * reduces to LINE or POLYGON. isSelected is mutable and declared outside the constructor, so
 * equals, hashCode and copy ignore it.
 */
package com.zenvozo.cm_track_journal

import com.zenvozo.carrymap.sdk.geometry.Geometry
import java.io.Serializable

data class TrackJournalData(
    val guid: String,
    val name: String,
    private val geometryType: Geometry.Type
) : Serializable {

    var isSelected: Boolean = false
        set(value) {
            field = value
        }

    val trackType: TrackGeometryType
        get() = when (geometryType) {
            Geometry.Type.POLYGON -> TrackGeometryType.POLYGON
            Geometry.Type.POLYLINE,
            Geometry.Type.POINT,
            Geometry.Type.MULTIPOINT,
            Geometry.Type.EMPTY -> TrackGeometryType.LINE
        }

    enum class TrackGeometryType {
        LINE,
        POLYGON
    }

}
