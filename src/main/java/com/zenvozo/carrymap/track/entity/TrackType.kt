package com.zenvozo.carrymap.track.entity

import com.zenvozo.carrymap.sdk.geometry.Geometry

/** The kinds of track a user can record: a line, or a polygon closed around the walked path. */
enum class TrackType {
    LINE,
    POLYGON;

    companion object {
        fun toGeometryType(trackType: TrackType): Geometry.Type = when (trackType) {
            LINE -> Geometry.Type.POLYLINE
            POLYGON -> Geometry.Type.POLYGON
        }

        /** Null for geometry types that are no track. */
        fun toTrackType(geometryType: Geometry.Type): TrackType? = when (geometryType) {
            Geometry.Type.POLYLINE -> LINE
            Geometry.Type.POLYGON -> POLYGON
            else -> null
        }
    }
}
