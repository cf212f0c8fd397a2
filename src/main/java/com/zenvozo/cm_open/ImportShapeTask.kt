/*
 * Unzips a shapefile archive into a temp folder and imports it into a new GeoPackage in the local
 * directory. Cancelling stops the import through a shared token and deletes the partly written
 * output. On success the output reference is cleared first, so a late cancel cannot delete the
 * finished file. The temp folder is removed in every case after the unzip starts.
 */
package com.zenvozo.cm_open

import com.zenvozo.ade.core.Result
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.task.Task
import com.zenvozo.ade.core.util.code.Reduction
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.ade.core.util.zip.ZipUtils
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.carrymap.sdk.shapeFile.ShapeFile
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.BasicFileType
import java.io.File

open class ImportShapeTask(
    disposeHelper: DisposeHelper,
    private val zipFile: File
) :
    Task<Void, Void, Result<File>>(disposeHelper) {

    private val trackCancel: TrackCancel = TrackCancel()
    private var gpkgFile: File? = null

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        trackCancel.cancel()
        gpkgFile?.delete()
        return super.cancel(mayInterruptIfRunning)
    }

    override fun onBackground(vararg voids: Void?): Result<File>? {
        val baseName = FileUtils.removeExtension(zipFile.name)
        val unzipDir = File(AppDirectories.temp, baseName)
        // Fails when an existing folder cannot be deleted or when the new folder cannot be
        // created.
        if ((unzipDir.exists() && !FileUtils.deleteFile(unzipDir) && !unzipDir.mkdirs()) ||
            !unzipDir.mkdirs()) {
            return Result(Message(R.string.header_sorry, R.string.msg_import_failed))
        }

        try {
            ZipUtils.unzip(zipFile, unzipDir)

            var candidate = File(AppDirectories.local, Reduction.join(".", baseName, BasicFileType.GPKG.ext))
            if (isCancelled)
                // A null result marks a cancelled run.
                return null

            // Adds a counter until the name is free, for example base.gpkg, then base(1).gpkg,
            // base(2).gpkg.
            var indexFile = 1
            while (candidate.exists()) {
                candidate = File(
                    AppDirectories.local,
                    Reduction.join(".", "$baseName($indexFile)", BasicFileType.GPKG.ext)
                )
                indexFile++
            }
            // Stored in the field so that cancel() can delete it while the import is running.
            gpkgFile = candidate

            ShapeFile.importShape(unzipDir, gpkgFile, trackCancel)

            if (isCancelled)
                return null

            val result = File(gpkgFile?.path ?: "")
            // Cleared so that a later cancel does not delete the finished GeoPackage.
            gpkgFile = null
            return Result(result)
        } catch (e: Exception) {
            // A partial output is removed before the error is returned.
            gpkgFile?.delete()
            return Result(e)
        } finally {
            FileUtils.deleteFile(unzipDir)
        }
    }
}
