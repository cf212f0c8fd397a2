/*
 * Builds an automatic title for a saved track from its creation time, but only for polyline
 * geometry.
 */
package com.zenvozo.cm_map

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.geometry.Geometry
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal class TrackStoreRowTitle(
        private val geometry: Geometry,
        private val creationDate: Calendar
) : (Date) -> String? {

    override fun invoke(it: Date): String? {
        return when (geometry.type) {
            Geometry.Type.POLYLINE -> {
                val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)
                // The passed date is not used; the title takes creationDate, formatted to the
                // minute with no seconds.
                val time = sdf.format(creationDate.time)
                ADE.getResources().getString(R.string.track_saving_auto_name) + " " + time
            }
            // All other geometry types, and a null type, get no title.
            null,
            Geometry.Type.POINT,
            Geometry.Type.MULTIPOINT,
            Geometry.Type.POLYGON,
            Geometry.Type.EMPTY -> null
        }
    }
}
