/*
 * Keeps the cloud catalog as an observable status and downloads gallery files. Construction
 * publishes LOADING with the catalog from readCatalog. A background thread then loads a fresh
 * catalog and posts READY on the main thread, and later responses arrive the same way through
 * acceptNewResponse. Downloads stream the response body into a file through write, which reports
 * throttled progress and can be cancelled through StreamWriteHandler.
 */
package com.zenvozo.cm_cloud

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.zenvozo.carrymap.sdk.SDKObservable
import com.zenvozo.carrymap.sdk.Status

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors

import okhttp3.ResponseBody

class CloudObservable (

        val catalogManager: CatalogManager,
        val thumbnailManager: ThumbnailManager

) : SDKObservable<Status<Catalog>>(Status.LOADING(catalogManager.readCatalog())) {

    constructor(cloud: Cloud?) : this(CatalogManager(cloud), ThumbnailManager(cloud))

    /**
     * Declared above the init block, so it is already set when the background load reads it.
     */
    val sessionId = UUID.randomUUID().toString()

    init {
        Executors.newCachedThreadPool().submit {
            // Any loading failure yields null, so READY falls back to the catalog read afterwards
            // rather than leaving the status at LOADING.
            val data = try {
                catalogManager.loadCatalog(sessionId)
            } catch (e: Exception) {
                null
            }
            val catalog = catalogManager.readCatalog()
            Handler(Looper.getMainLooper()).post { accept(Status.READY(data?.response ?: catalog)) }
        }
    }

    /**
     * A null response or null payload is ignored; otherwise the catalog is posted as READY on the
     * main thread.
     */
    fun acceptNewResponse(response: ResponseData<Catalog>?) {
        val catalog = response?.response ?: return
        Handler(Looper.getMainLooper()).post { accept(Status.READY(catalog)) }
    }

    @Throws(Exception::class)
    fun loadFile(
            source: BasicGallerySource,
            file: File,
            handler: StreamWriteHandler
    ) {
        val call = catalogManager.getApi().getFile(source.getGalleryId(), source.version())
        // Failures are logged and rethrown, and a missing body becomes an IOException.
        val body = try {
            call.execute().body()
        } catch (e : Exception) {
            Log.e("exce", "CloudObservable loadFile FAILED: e = " + e.localizedMessage)
            throw e
        } ?: throw IOException("CloudObservable loadFile: response body is null")
        try {
            saveToTempFile(body, file, handler)
        } catch (e : Exception) {
            Log.e("exce", "CloudObservable loadFile FAILED: e = " + e.localizedMessage)
            throw e
        } finally {
            // Releases the body whether saving succeeded, failed or was cancelled.
            body.close()
        }
    }

    @Throws(Exception::class)
    private fun saveToTempFile(body: ResponseBody, file: File, handler: StreamWriteHandler) {
        // An existing file is reused, and FileOutputStream truncates it; if the file cannot be
        // created, a plain Exception is thrown.
        if (file.exists() || file.createNewFile()) {
            val inputStream = body.byteStream()
            FileOutputStream(file).use { outputStream ->
                write(inputStream, outputStream, handler)
            }
        }
        else {
            throw Exception()
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun write(inputStream: InputStream, outputStream: OutputStream, handler: StreamWriteHandler) {
        val buffer = ByteArray(handler.bufferSize)
        var loadedBytesCount = 0L
        // Without a known size, the total stays unknown.
        val totalBytesCount = handler.totalBytesCount
        val progression = handler.progression
        var lastProgress : StreamWriteHandler.Progress? = null
        var lastProgressUpdateTimestamp = 0L
        // Reports zero progress before the first read, so listeners see the start even for an
        // empty stream.
        progression?.invoke(StreamWriteHandler.Progress(totalBytesCount, loadedBytesCount).also { lastProgress = it })
        lastProgressUpdateTimestamp = System.currentTimeMillis()
        while (true) {
            val currentLoadedBytesCount = inputStream.read(buffer)
            // Read returns -1 at the end of the stream. A zero-size buffer also yields 0 and ends
            // the loop at once.
            if (currentLoadedBytesCount <= 0) break
            // Checked after each read and before writing, so on cancel the chunk just read is
            // dropped and the partial file stays on disk.
            if (handler.isContinue?.let { !it() } == true) throw InterruptedException()
            outputStream.write(buffer, 0, currentLoadedBytesCount)
            outputStream.flush()
            loadedBytesCount += currentLoadedBytesCount
            if (progression != null) {
                val progress = StreamWriteHandler.Progress(totalBytesCount, loadedBytesCount)
                // Throttles callbacks. With the default 100 ms and chunks every 30 ms, about every
                // fourth chunk is reported.
                if (lastProgress != progress && System.currentTimeMillis() - lastProgressUpdateTimestamp >= handler.progressUpdateIntervalInMillis) {
                    progression.invoke(StreamWriteHandler.Progress(totalBytesCount, loadedBytesCount).also { lastProgress = it })
                    lastProgressUpdateTimestamp = System.currentTimeMillis()
                }
            }
        }
    }

    class StreamWriteHandler (

            val bufferSize: Int,
            val totalBytesCount: Long?

    ) {
        /**
         * Null means the download is never cancelled.
         */
        var isContinue: (()-> Boolean)? = null
        var progression: ((Progress) -> Unit)? = null
        var progressUpdateIntervalInMillis = 100L

        data class Progress(val totalBytesCount: Long?, val loadedBytesCount: Long) {
            /**
             * Null when the total is unknown or not positive; a total of 200 with 50 loaded gives
             * 25.0.
             */
            val percent: Float? get() = totalBytesCount?.takeIf { it > 0 }?.let { 100f * loadedBytesCount / totalBytesCount }
        }
    }

}
