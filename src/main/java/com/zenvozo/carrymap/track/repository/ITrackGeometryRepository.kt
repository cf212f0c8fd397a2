package com.zenvozo.carrymap.track.repository

import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.carrymap.sdk.geometry.GeoPoint

/** The track being recorded: which one it is, and what the storage holds of it. */
interface ITrackGeometryRepository {
    /** The current track; null when none is recorded. */
    var trackKey: TrackKey?

    /** The stored geometry of the current track, or null. */
    val output: StorageOutput?

    fun addLastPoint(point: GeoPoint)

    /** Forgets the current track (and, for a temporary repository, drops its geometry). */
    fun clearRepositoryAsync()
}
