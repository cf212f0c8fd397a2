/*
 * Treats a cmprj package file as an explorer item that can be imported as a project. `importFile`
 * creates the target directory under the local app directory from the source name, adjusted by
 * `FileUtils.alternative`, on the calling thread. It then unzips and unpacks on a serial
 * background thread and hands the resulting project source, or null, to the completion on the main
 * thread. On failure or cancellation the import deletes what it extracted, and the package file is
 * deleted whether or not the import succeeded.
 */
package com.zenvozo.cm_types

import android.util.Log

import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.ade.core.util.zip.ZipUtils
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.Source
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.ShareException
import com.zenvozo.cmprj.MapPackageImport
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread

import java.io.File

class MapPackageItem(source: FileSource):
    ItemImpl(source) {

    override val source: FileSource
        get() = super.source as FileSource

    fun importFile(trackCancel: TrackCancel, completion: (ProjectSource?)->Unit) {
        val name = source.name

        var dir = File(AppDirectories.local, name)
        dir = FileUtils.alternative(dir)
        dir.mkdir()

        SerialBackgroundThread.shared().execute {
            val file = this.source.file
            val target = importImpl(file, dir, trackCancel)
            // The completion is posted to the main thread in every case, with null when the import
            // did not produce a project.
            MainThread.getInstance().post {
                completion(target)
            }
        }
    }

    override fun loadPreview(width: Int, height: Int): Preview? {
        return null
    }

    class Builder: ItemBuilder {

        override fun isSuitable(source: Source): Boolean {
            // Matches the literal "cmprj" case-insensitively rather than a `TYPE` constant.
            return "cmprj".equals(source.type, true)
        }

        override fun build(source: Source): MapPackageItem? {
            if (!isSuitable(source))
                return null

            val fileSource = (source as? FileSource) ?: FileSource(source)
            return MapPackageItem(fileSource)
        }
    }

    companion object {

        /**
         * Returns a project source only if unzipping and unpacking succeed and `trackCancel` still
         * allows continuing afterwards. A cancellation seen after unpacking throws, so even a
         * finished unpack is discarded.
         */
        private fun importImpl(zip: File, dir: File, trackCancel: TrackCancel): ProjectSource? {
            var projectSource: ProjectSource? = null

            try {
                // The token only forwards `trackCancel.isContinue` to the unzip.
                ZipUtils.unzip(zip, dir, object: ZipUtils.ICancellationToken {
                    override val isContinue: Boolean
                        get() = trackCancel.isContinue
                })

                projectSource = MapPackageImport.unpackImpl(dir)
                if (trackCancel.isContinue) {
                    // ok
                } else {
                    throw ShareException.CANCEL()
                }

            } catch (e: Exception) {
                Log.e("MapPackageFile", "ERROR importFile: e = $e")

                // delete project data
                val deleted = dir.deleteRecursively()
                if (deleted) {
                    Log.e("MapPackageFile", "ERROR importFile: did remove dir = $dir")
                }
                else {
                    Log.e("MapPackageFile", "ERROR importFile: removeDirError")
                }


                // `projectSource` is non-null here only when unpacking had returned before the
                // failure, which is the cancellation case. Its file's parent directory is then
                // removed as well.
                if (projectSource != null) {
                    val p = projectSource.file.parentFile
                    if(p != null && p.deleteRecursively()) {
                        Log.e("MapPackageFile", "ERROR importFile: did remove projectDir = $p")
                    }
                    else {
                        Log.e("MapPackageFile", "ERROR importFile: removeProjectDirError")
                    }
                }
                // Cleared so that a failed or cancelled import reports null to the caller.
                projectSource = null
            }

            // delete zip file
            if (zip.deleteRecursively()) {
                Log.e("MapPackageFile", "importFile: did remove filePath = $zip")
            }
            else {
                Log.e("MapPackageFile", "importFile: removeFilePathError")
            }
            return projectSource
        }
    }
}
