/*
 * Copies the bytes behind a content URI into a file in the target directory on a new thread, and
 * reports one outcome through Callback on the main thread. cancel may be called from any thread,
 * and the copy loop checks its flag between 64 KB chunks. A cancelled or failed copy deletes the
 * partly written file.
 */
package com.zenvozo.cm_open

import android.net.Uri
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.threading.MainThread
import java.io.File

/**
 * Copies the file a URI points at into directory (the local maps folder by default), under its own
 * name with the extension ext and a free name if that one is taken. Results come on the main thread.
 */
internal class ImportDataTask(
    private val data: Uri,
    private val ext: String,
    private val directory: File = File(AppDirectories.local)
) {
    interface Callback {
        fun onLoaded(filePath: String)
        fun onFailed()
        fun onCancelled()
    }

    /**
     * Volatile so the copy thread sees a cancel made on another thread.
     */
    @Volatile
    private var isCancelled = false

    fun cancel() {
        isCancelled = true
    }

    fun execute(callback: Callback) {
        Thread {
            var file: File? = null
            try {
                val name = FileUtils.getFileName(data) ?: "file"
                // The extension check ignores case, so "trip.GPX" with ext "gpx" keeps its name,
                // while "trip" becomes "trip.gpx".
                val fileName = if (ext.equals(FileUtils.getExtension(name), true)) name else "$name.$ext"
                directory.mkdirs()
                file = FileUtils.getFreeName(File(directory, fileName))
                // A null stream makes !! throw, so the catch reports onFailed.
                SDK.getContext().contentResolver.openInputStream(data)!!.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (!isCancelled) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                        }
                    }
                }
                // A cancel that arrives after the last chunk still deletes the complete file.
                if (isCancelled) {
                    file.delete()
                    MainThread.getInstance().post { callback.onCancelled() }
                } else {
                    MainThread.getInstance().post { callback.onLoaded(file.absolutePath) }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // file is still null when the failure comes before a name is chosen.
                file?.delete()
                MainThread.getInstance().post { callback.onFailed() }
            }
        }.start()
    }
}
