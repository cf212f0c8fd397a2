/*
 * Serializable track state: either inactive, or active with a track id, a line or polygon type,
 * and a covered string.
 */
package com.zenvozo.cm_wear_shared

import java.io.Serializable

sealed class SharedTrackState: Serializable {
    data object INACTIVE: SharedTrackState()
    data class ACTIVE(val trackId: String, val type: TrackType, val covered: String): SharedTrackState()

	enum class TrackType{
		LINE,
		POLYGON
	}

}
