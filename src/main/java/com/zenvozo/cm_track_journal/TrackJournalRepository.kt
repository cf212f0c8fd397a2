/*
 * Gives the track journal access to one GeometryStorage built once from the given StorageInput and
 * the ADE context. removeItem and getStorageOutput pass straight to that storage by guid. allItems
 * searches the storage's feature class and turns each row into a TrackJournalData with a display
 * name and geometry type.
 */
package com.zenvozo.cm_track_journal

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.GeometryStorage
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.carrymap.sdk.geometry.Geometry
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TrackJournalRepository(input: StorageInput) : ITrackJournalRepository {

    //--------------------------------------------------------------------------------------
    override fun removeItem(guid: String) {
        storage.remove(guid)
    }

    override fun getStorageOutput(guid: String) = storage.getStorageOutput(guid)

    override val allItems: List<TrackJournalData>
        get() {
            // With no feature class there is nothing to search, so the list is empty.
            val fc = storage.getFeatureClass() ?: return emptyList()
            val query = QueryFilter()

            // Only these three fields are requested, so shapes are not loaded when the list is
            // built.
            query.addFields(listOf(
                TrackFields.guid,
                TrackFields.creationDate,
                TrackFields.geometryType
            ))

            val items = mutableListOf<TrackJournalData>()
            // If the search throws, the still-empty list is returned.
            val cursor = try {
                fc.search(query)
            } catch (e: Exception) {
                return items
            }
            try {
                for (row in cursor) {
                    // A missing guid or creation date becomes an empty string. The geometry type
                    // is read as text, parsed to an Int and matched to a Geometry.Type by its
                    // index. A non-numeric value, or an index that matches no entry, falls back to
                    // POLYLINE.
                    items.add(
                        TrackJournalData(
                            guid = row.getValue(TrackFields.guid) as? String ?: "",
                            name = getTrackItemName(
                                row.getValue(TrackFields.creationDate) as? Calendar
                            ) ?: "",
                            geometryType = row.getValue(TrackFields.geometryType)
                                ?.toString()
                                ?.toIntOrNull()
                                ?.let { index -> Geometry.Type.entries.find { it.index == index } }
                                ?: Geometry.Type.POLYLINE
                        )
                    )
                }
            } catch (e: Exception) {
                // a failed read keeps the rows read so far
            } finally {
                // Runs whether the loop ends normally or throws, so the cursor is released in both
                // cases.
                cursor?.dispose()
            }

            return items
        }

    private fun getTrackItemName(calendar: Calendar?): String? {
        calendar ?: return null
        val date = calendar.time
        // Locale.US keeps the digits the same on every device. The formatter uses the default time
        // zone, not the calendar's own.
        return SimpleDateFormat("dd.MM.yyy HH:mm:ss", Locale.US).format(date)
    }

    //--------------------------------------------------------------------------------------
    private val storage: GeometryStorage = GeometryStorage(
        input = input,
        context = ADE.getContext()
    )

    //--------------------------------------------------------------------------------------
    companion object {
        // TrackJournalUtils.getStorageInput uses this as the feature class name.
        const val FEATURE_CLASS_NAME = "All_tracks"
    }
}
