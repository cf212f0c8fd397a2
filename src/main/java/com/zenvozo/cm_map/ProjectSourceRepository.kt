/*
 * Caches the project source in memory, backed by a file in the app's external Temp directory;
 * storage errors are swallowed instead of thrown.
 */
package com.zenvozo.cm_map

import android.content.Context
import com.zenvozo.ade.core.Storage
import com.zenvozo.cmprj.ProjectSource
import java.io.File

class ProjectSourceRepository(context: Context) {

    private val storage = Storage<ProjectSource>(
            File(context.applicationContext.getExternalFilesDir(CACHED_DIRECTORY_NAME),
                    STORAGE_NAME)
    )

    var projectSource: ProjectSource? = null
        get() {
            return try {
                // Null is never cached, so every read while empty retries the file.
                if (field == null) field = storage.read()
                field
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            try {
                if (value == null) storage.clear()
                else storage.write(value)
                // Memory updates only after the storage call succeeds.
                field = value
            } catch (e: Exception) {

            }
        }

    companion object {
        const val CACHED_DIRECTORY_NAME = "Temp"
        const val STORAGE_NAME = "project_source"
    }

}
