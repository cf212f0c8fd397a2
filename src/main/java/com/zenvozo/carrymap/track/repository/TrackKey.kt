package com.zenvozo.carrymap.track.repository

import com.zenvozo.carrymap.sdk.geometry.Geometry
import java.io.Serializable

/** A recorded track: its key in the track storage and the geometry it becomes. */
data class TrackKey(val id: String, val type: Geometry.Type) : Serializable
