/*
 * Synchronous storage contract: list entries, remove by guid, read a nullable stored output.
 */
package com.zenvozo.cm_track_journal

import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput

interface ITrackJournalRepository {
    fun removeItem(guid: String)
    val allItems: List<TrackJournalData>
    fun getStorageOutput(guid: String): StorageOutput?
}
