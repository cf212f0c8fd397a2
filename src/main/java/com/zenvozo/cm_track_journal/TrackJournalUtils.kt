/*
 * Builds the StorageInput that TrackJournalRepository is constructed from. It links the
 * TrackFields column names and the journal feature class name to a per-app GeoPackage file.
 */
package com.zenvozo.cm_track_journal

import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageInput
import com.zenvozo.cm_basic.CMBasic
import java.io.File

class TrackJournalUtils {

    companion object {
        /**
         * Lets Java callers use this as a static method on TrackJournalUtils.
         */
        @JvmStatic
        fun getStorageInput(context: CMBasic.Application<*, *>): StorageInput = StorageInput(
            keyFieldName = TrackFields.guid.name,
            shapeFieldName = TrackFields.shape.name,
            geometryTypeFieldName = TrackFields.geometryType.name,
            creationDateFieldName = TrackFields.creationDate.name,
            modificationDateFieldName = TrackFields.modificationDate.name,
            gpkgFile = getJournalFile(context),
            featureClassName = TrackJournalRepository.FEATURE_CLASS_NAME,
            hasZs = true,
            customData = null
        )

        /**
         * The file sits in the app's files directory and is named after the brand's appName, so
         * each brand gets its own journal file.
         */
        fun getJournalFile(context: CMBasic.Application<*, *>): File {
            return File(context.filesDir, "${context.brandData.appName}_tracks.gpkg")
        }
    }
}
