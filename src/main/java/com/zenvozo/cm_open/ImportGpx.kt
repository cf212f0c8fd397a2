/*
 * Converts a GPX item into a new GeoPackage in the app's local directory on a background thread.
 * Both outcomes are posted to the main thread.
 */
package com.zenvozo.cm_open

import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.carrymap.sdk.gps.GPSReader
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_types.GPXItem
import com.zenvozo.threading.MainThread
import java.io.File

internal class ImportGpx {
    interface Callback {
        fun onLoaded(gpkgFile: File)
        fun onFailed()
    }

    fun execute(gpxItem: GPXItem, callback: Callback?) {
        Thread {
            try {
                var gpkgFile = File(AppDirectories.local, "${gpxItem.source.name}.gpkg")
                // A free name is picked so that an existing file with the same source name is not
                // overwritten.
                gpkgFile = FileUtils.getFreeName(gpkgFile)
                val reader = GPSReader(gpxItem.file.absolutePath)
                reader.importToGpkg(gpkgFile.absolutePath)

                MainThread.getInstance().post {
                    callback?.onLoaded(gpkgFile)
                }
            } catch (ex: Exception) {
                MainThread.getInstance().post {
                    callback?.onFailed()
                }
            }
        }.start()
    }
}
