package com.zenvozo.cm_wear_shared

/**
 * Shared state sent as a WearMessage. It holds GPS text, polygon-track availability, and track and
 * target states that both default to INACTIVE.
 */
data class SharedState(
    val gpsInfo: String?,
    val isPolygonTrackAvailable: Boolean,
    val trackState: SharedTrackState = SharedTrackState.INACTIVE,
    val targetState: SharedTargetState = SharedTargetState.INACTIVE

) : WearMessage {
    companion object {
        val path = "/wear/shared_state/"
    }
}
