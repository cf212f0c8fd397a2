/*
 * Writes a GPKG layer to a GPX file on a new background thread and reports the outcome on the main
 * thread. execute clears the cancel flag, waits for the layer to load, then writes through
 * GPXWriter, which polls a TrackCancel view of that flag. cancel can be called from another thread
 * because the flag is volatile, so the worker sees the change.
 */
package com.zenvozo.cm_share

import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.carrymap.sdk.gps.gpx.GPXWriter
import com.zenvozo.threading.MainThread
import java.io.File

class ExportGpxTask {

    interface Callback{

        fun onLoaded()

        fun onFailed()
    }

    interface TrackCancel {

        fun isCanceled(): Boolean
    }

    @Volatile
    var isCanceled: Boolean = false

    fun execute(
        creator: String,
        layer: GPKGMapLayer,
        fields: GPXFields,
        file: File,
        callback: Callback?
    ) {
        isCanceled = false
        val task = this

        Thread {

            try {
                layer.waitLoad()
                val writer = GPXWriter(file.absolutePath, creator)
                try {
                writer.write(layer, fields, object : TrackCancel {

                    override fun isCanceled(): Boolean {
                        return task.isCanceled
                    }
                })
                } finally {
                    // Dispose runs even when the write throws, and always before any callback is
                    // posted.
                    writer.dispose()
                }
                // A cancelled write leaves a partial file, so it ends in onFailed.
                if (task.isCanceled) throw InterruptedException()
                MainThread.getInstance().post {
                    callback?.onLoaded()
                }
            } catch (e: Exception) {
                // Any exception, including the cancel signal, ends in onFailed.
                MainThread.getInstance().post {
                    callback?.onFailed()
                }
            }

        }.start()
    }

    fun cancel() {

        isCanceled = true
    }
}
