/*
 * Persists a single target point in a file under the app's external files directory through a
 * Storage wrapper. Any exception from storage is swallowed, so a failed read returns null and a
 * failed write or clear is silently dropped.
 */
package com.zenvozo.cm_target

import android.content.Context

import com.zenvozo.ade.core.Storage
import com.zenvozo.carrymap.sdk.geometry.GeoPoint

import java.io.File

class TargetRepository(
    context: Context
): ITargetRepository {

    private var storage: Storage<GeoPoint>

    init {
        val resolvedContext = context.applicationContext
        val cachedDir = resolvedContext.getExternalFilesDir(CACHED_DIRECTORY_NAME)
        val cachedFile = File(cachedDir, STORAGE_NAME)
        storage = Storage(cachedFile)
    }


    override var targetPoint: GeoPoint?
    get() {
        return try {
            storage.read()
        } catch (ex: Exception) {
            null
        }
    }

    set(value) {
        try {
            // Assigning null clears the storage instead of writing a null value.
            if (value == null) {
                storage.clear()
            }
            else {
                storage.write(value)
            }
        } catch (_: Exception) {
            // Do nothing
        }
    }

    companion object {
        const val CACHED_DIRECTORY_NAME = "Temp"
        const val STORAGE_NAME = "targetPoint"
    }

}
