package com.zenvozo.carrymap.gps

import java.io.Serializable

/**
 * How a location provider asks for fixes: which providers (mode), how often and how far apart, and
 * when a fix counts as stale or too inaccurate against the previous one.
 */
class Settings : Serializable, Cloneable {

    enum class Mode { GPS, NETWORK, PASSIVE, NETWORK_GPS, FUSED }

    var mode: Mode = Mode.FUSED
    /** Milliseconds between updates while nothing slows them down. */
    var minTimeForUpdate: Long = 10_000L
    /** Milliseconds between updates at most, when the location is far from the shown map. */
    var maxTimeForUpdate: Long = 60_000L
    /** Metres a fix must move before the platform reports it. */
    var minDistanceForUpdate: Int = 10
    /** Milliseconds after which a newer fix wins whatever its accuracy. */
    var timeAgingLocation: Long = 2 * 60_000L
    /** Metres of lost accuracy a newer fix of the same provider may have and still win. */
    var accurateInvalidLocation: Int = 200

    public override fun clone(): Settings = super.clone() as Settings

    companion object {
        private const val serialVersionUID = 1L

        /** Update interval chosen by a running track (ms); null lets providers choose it themselves. */
        @JvmField
        @Volatile
        var TrackInterval: Long? = null
    }
}
