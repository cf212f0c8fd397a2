/*
 * Caches a planar scale value in memory, backed by the geodesic_scale file in the SDK context's
 * external Temp directory.
 */
package com.zenvozo.cm_map

import com.zenvozo.ade.core.Storage
import com.zenvozo.carrymap.sdk.SDK
import java.io.File

class ScaleRepository() {

    private val storage = Storage<Double>(
            File(SDK.getContext().getExternalFilesDir(CACHED_DIRECTORY_NAME),
                    STORAGE_NAME)
    )

    var planarScale: Double? = null
        get() {
            return try {
                // A failed read yields null and caches nothing, so the next read retries.
                if (field == null) field = storage.read()
                field
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            try {
                // Null clears the file; errors leave the old value in memory.
                if (value == null) storage.clear()
                else storage.write(value)
                field = value
            } catch (e: Exception) {

            }
        }

    companion object {
        const val CACHED_DIRECTORY_NAME = "Temp"
        const val STORAGE_NAME = "geodesic_scale"
    }

}
