/*
 * Downloads cloud map sources through the system DownloadManager into a temporary folder, then
 * moves each valid result into the source's own file. onStartCommand enqueues a request and
 * records the download id with its source in DownloadRepository. A background poll and the system
 * completion broadcast both read the DownloadManager row and send success to onLoaded and failure
 * to onFailed on the main thread. onFailed drops the DownloadManager entry, marks the id in
 * retrofitLoading so the poll skips it, and loads the file straight from the cloud on another
 * thread, ending in the same onLoaded. Every finished, failed or cancelled id passes through
 * cancel, which broadcasts CANCEL locally, forgets the id and stops the service once the
 * repository has no tasks left.
 */
package com.zenvozo.cm_open

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.controls.core.explorer2.VersionManager
import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_cloud.BasicGallerySource
import com.zenvozo.cm_cloud.Cloud
import com.zenvozo.cm_cloud.CloudObservable
import com.zenvozo.cm_types.BasicCmfItem

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class DownloadMapService : Service() {
    companion object {
        // Downloads that fell back from DownloadManager to a direct cloud load
        val retrofitLoading = ConcurrentHashMap<Long, CloudSource>()
        private const val TAG: String = "DownloadMapService"
        const val KEY_INTENT_SOURCE: String = "$TAG.key_intent_source"
        /**
         * Action and extra keys are prefixed with the tag; listeners on the local broadcast
         * manager filter on ACTION_DOWNLOAD and read an ACTION value under KEY_INTENT_ACTION.
         */
        const val ACTION_DOWNLOAD = "$TAG.key_download_action"
        const val KEY_INTENT_ACTION: String = "$TAG.key_intent_action"
        const val KEY_INTENT_DOWNLOAD_TOTAL_SIZE: String = "$TAG.key_intent_download_total_size"
        const val KEY_INTENT_DOWNLOADED_SIZE: String = "$TAG.key_intent_downloaded_size"
    }

    /**
     * UPDATE_PROGRESS broadcasts carry both byte counts and the source, while CANCEL broadcasts
     * carry only the source.
     */
    enum class ACTION {
        UPDATE_PROGRESS, CANCEL
    }

    /**
     * Returns the running instance, so bound clients can call isSourceDownloading and
     * cancelDownloading directly.
     */
    inner class DownloadMapBinder : Binder() {
        fun getService(): DownloadMapService = this@DownloadMapService
    }

    private var broadcastManager: LocalBroadcastManager? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    private var downloadManager: DownloadManager? = null
    private var downloadRepository: DownloadRepository? = null

    private var scheduledExecutor: ScheduledExecutorService? = null

    override fun onCreate() {
        super.onCreate()

        broadcastManager = LocalBroadcastManager.getInstance(this)
        downloadRepository = DownloadRepository.getInstance(this)
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Checks every id the repository already holds before the receiver is registered, so rows
        // that are already finished are handled now rather than waiting for a completion
        // broadcast.
        onFirstLoad()

        registerBroadcast()
        startScheduler()
    }

    private fun onFirstLoad() {
        downloadRepository?.enqueues?.forEach { downloadId ->
            handleEnqueue(downloadId)
        }
    }

    private fun startScheduler() {
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor()
        // Fixed delay: 10 ms before the first pass, then 30 ms after each pass ends. Every pass
        // sends one progress broadcast per source still in the repository, except ids in the cloud
        // fallback.
        scheduledExecutor?.scheduleWithFixedDelay(object : Runnable {
            override fun run() {
                downloadRepository?.allSources?.forEach { pair ->
                    val downloadId = pair.first
                    val query = DownloadManager.Query()

                    // Ids handed to the cloud fallback no longer have a DownloadManager row, and
                    // their progress comes from the loader instead.
                    if (retrofitLoading[downloadId] != null) return@forEach

                    query.setFilterById(downloadId)
                    val c = downloadManager?.query(query) ?: return@forEach

                    // Both counts stay "0" when the row is missing, so that pass broadcasts 0 of
                    // 0. While DownloadManager does not yet know the size, the total column holds
                    // -1, and that value is broadcast as is.
                    var totalBytes = "0"
                    var downloadBytes = "0"

                    if (c.moveToNext()) {
                        val nowBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        downloadBytes = c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        totalBytes = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                        val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        // The reason becomes its integer as text, or the literal text "null" when
                        // the column is absent or reading it throws.
                        val reason = try {
                            c.getColumnIndex(DownloadManager.COLUMN_REASON).takeIf { it != -1 }?.let { columnIndex ->
                                c.getInt(columnIndex)
                            }
                        } catch (e: Exception) {
                            null
                        }?.toString() ?: "null"

                        // Status handling is posted to the main thread, where cancel and
                        // cancelDownloading also run. A finished id is posted again on each pass
                        // until cancel removes it, and onLoaded and onFailed return when the
                        // repository gives no pair for it.
                        Handler(Looper.getMainLooper()).post {
                            when (status) {
                                DownloadManager.STATUS_PAUSED -> {
                                    // 暂停
                                }
                                DownloadManager.STATUS_PENDING -> {
                                    // 正在等待下载
                                }
                                DownloadManager.STATUS_RUNNING -> {
                                    //数据下载中
                                }
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    onLoaded(downloadId)
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    onFailed(downloadId, "333 STATUS_FAILED, reason = $reason")
                                }
                            }
                        }
                    } else {
                        // A missing row means the DownloadManager entry is gone. It is treated as
                        // a failure, so onFailed either starts the cloud fallback or returns when
                        // the id has already left the repository.
                        Handler(Looper.getMainLooper()).post {
                            onFailed(downloadId, "999 cancelled")
                        }
                    }

                    c.close()

                    // Runs on the scheduler thread after the cursor is closed, whatever the
                    // status.
                    updateProgress(totalBytes.toLong(), downloadBytes.toLong(), pair.second)
                }
            }
        }, 10L, 30L, TimeUnit.MILLISECONDS)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return DownloadMapBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent comes from a sticky restart, which carries no source to start.
        intent ?: return START_STICKY
        val source = intent.getSerializableExtra(KEY_INTENT_SOURCE) as BasicGallerySource?

        (source as CloudSource?)?.apply {
            // A source already in the repository is not enqueued twice.
            if (!isSourceDownloading(this)) {
                startDownload(this)
            }
        }

        return START_STICKY
    }

    /**
     * Called from both the poll thread and the cloud loader thread.
     */
    internal fun updateProgress(totalBytes: Long, downloadBytes: Long, sourceInfo: CloudSource) {
        val intent = Intent(ACTION_DOWNLOAD)
        intent.putExtra(KEY_INTENT_ACTION, ACTION.UPDATE_PROGRESS)
        intent.putExtra(KEY_INTENT_DOWNLOAD_TOTAL_SIZE, totalBytes)
        intent.putExtra(KEY_INTENT_DOWNLOADED_SIZE, downloadBytes)
        intent.putExtra(KEY_INTENT_SOURCE, sourceInfo)
        broadcastManager?.sendBroadcast(intent)
    }

    private fun startDownload(source: CloudSource) {
        // The request writes to the temp file, not to source.file. The id is recorded only when
        // enqueue returns one.
        val uri = Uri.parse(source.remotePath)
        val request = DownloadManager.Request(uri)
        request.setDestinationUri(Uri.fromFile(getTempFile(source)))
        val downloadId = downloadManager?.enqueue(request)

        downloadId?.let {
            downloadRepository?.addSource(source, it)
        }
    }

    private fun registerBroadcast() {
        if (broadcastReceiver != null) {
            return
        }

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                handleEvent(intent)
            }
        }
        // Exported, because ACTION_DOWNLOAD_COMPLETE is sent by the system download provider
        // rather than by this app.
        ContextCompat.registerReceiver(this,
                broadcastReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED)
    }

    private fun unregisterBroadcast() {
        broadcastReceiver?.apply {
            unregisterReceiver(this)
        }
        broadcastReceiver = null
    }

    private fun handleEvent(intent: Intent) {
        // Ids the repository does not hold are ignored, including the -1 default when the extra is
        // missing.
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        downloadRepository?.apply {
            if (!contains(downloadId)) {
                return
            }

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                handleEnqueue(downloadId)
            }
        }
    }

    /**
     * A single status check that shares its status handling with the poll. It runs on the caller's
     * thread: the main thread for broadcasts and onCreate.
     */
    private fun handleEnqueue(downloadId: Long) {
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val c = downloadManager?.query(query) ?: return
        if (c.moveToFirst()) {
            val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val reason = try {
                c.getColumnIndex(DownloadManager.COLUMN_REASON).takeIf { it != -1 }?.let { columnIndex ->
                    c.getInt(columnIndex)
                }
            } catch (e: Exception) {
                null
            }?.toString() ?: "null"

            when (status) {
                DownloadManager.STATUS_PAUSED -> {
                    // 暂停
                }
                DownloadManager.STATUS_PENDING -> {
                    // 正在等待下载
                }
                DownloadManager.STATUS_RUNNING -> {
                    //数据下载中
                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    onLoaded(downloadId)
                }
                DownloadManager.STATUS_FAILED -> {
                    onFailed(downloadId, "666 STATUS_FAILED, reason = $reason")
                }
            }
        }

        c.close()
    }

    private fun onLoaded(enqueue: Long) {
        // The pair is destructured with the androidx component functions. When the repository
        // gives no pair, nothing is done, which also stops repeated calls for an id that was
        // already cancelled.
        val (source, isUploading) = downloadRepository?.getDownloadingPair(enqueue) ?: return

        val sourceName = source.name
        val tempFile = getTempFile(source)

        try {
            if (tempFile.exists()) {
                val tmpSource = FileSource(tempFile, "cmf2")
                // The rename is tried only when the file passes the CMF check. If either step
                // fails, the temp file is deleted and an error is shown.
                if (!(BasicCmfItem.isValidCmf(tempFile) && tempFile.renameTo(source.file))) {
                    removeTempFile(tempFile, source)
                    showError(isUploading, sourceName, "222 invalid or cannot rename")
                } else {
                    // The source is marked synchronized before the success toast is shown.
                    VersionManager(source).onSynchronized()
                    showSuccess(isUploading, sourceName)
                }
            } else {
                showError(isUploading, sourceName, "111 file not exists")
            }
        } catch (e: Exception) {
            // Any exception during the check or the rename removes the temp file and reports the
            // message with the "000" prefix.
            removeTempFile(tempFile, source)
            showError(isUploading, sourceName, "000 ${e.localizedMessage}")
        }

        // Runs on every path, so the id leaves the repository even after an error, and the service
        // may stop.
        cancel(enqueue, source)
    }

    private fun showError(isUploading: Boolean, sourceName: String, log: String?) {
        Log.e("exce", "DownloadMapService ${System.identityHashCode(this)} showError: $log")
        if (isUploading) {
            Toast.makeText(this, getString(R.string.msg_map_uploading_failed, sourceName), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, getString(R.string.msg_map_failed, sourceName), Toast.LENGTH_LONG).show()
        }

        // The dialog needs a current activity. The !! throws when there is none, and that
        // exception, like any other here, is swallowed.
        if (log != null && CMBasic.settings.isDebugMode) {
            try {
                MaterialDialog.Builder(CMBasic.lifecycle.currentActivity!!).content(log).show()
            } catch (e: Exception) {
            }
        }
    }

    private fun showSuccess(isUploading: Boolean, sourceName: String) {
        if (isUploading) {
            Toast.makeText(this, getString(R.string.msg_map_uploaded, sourceName), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, getString(R.string.msg_map_downloaded, sourceName), Toast.LENGTH_LONG).show()
        }
    }

    private fun removeTempFile(tempFile: File, source: CloudSource) {
        try {
            // The temp file is named after the destination, so when both paths are equal the
            // delivered file is left in place.
            if (tempFile.exists() && tempFile != source.file) tempFile.delete()
        } catch (e: Exception) {
        }
    }

    private fun getTempFile(source: CloudSource): File {
        val destName = source.file.name
        val context = this@DownloadMapService
        // The per-app external directory ".GalleryTemp" holds every temp file, each named like its
        // final file.
        val cmTempDir = context.getExternalFilesDir(".GalleryTemp")
        try {
            cmTempDir?.mkdirs()
        } catch (e: Exception) { }
        return File(cmTempDir, destName)
    }

    fun onFailed(enqueue: Long, log: String?) {
        val (source, isUploading) = downloadRepository?.getDownloadingPair(enqueue) ?: return

        // Only one fallback runs per id. Later failure reports for an id already loading from the
        // cloud are ignored.
        if (retrofitLoading[enqueue] != null) return

        // The DownloadManager entry is dropped before the temp file is reused as the cloud target.
        downloadManager?.remove(enqueue)

        // The id is marked before the load starts, so the next poll pass already skips it.
        retrofitLoading[enqueue] = source

        val tempFile = getTempFile(source)
        Log.e("exce", "DownloadMapService ${System.identityHashCode(this)} onFailed 000: + $log")
        Log.e("exce", "DownloadMapService ${System.identityHashCode(this)} onFailed 111: file exists = ${tempFile.exists()}")
        try {
            if (tempFile.exists()) {
                tempFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Fall back to loading the file directly from the cloud
        val ef = Executors.newCachedThreadPool()
        ef.submit {
            try {
                // isContinue ties the stream to the repository. After cancelDownloading removes
                // the task, getDownloadTask returns null and the loader is told not to continue.
                // Progress is broadcast only when the total size is known.
                val progressionHandler = CloudObservable.StreamWriteHandler(1024, source.size)
                progressionHandler.isContinue = {
                    downloadRepository?.getDownloadTask(source) != null
                }
                progressionHandler.progression = {
                    it.totalBytesCount?.let { totalSize -> updateProgress(totalSize, it.loadedBytesCount, source) }
                }
                Cloud.observable.loadFile(source as BasicGallerySource, tempFile, progressionHandler)
                // Success goes through onLoaded on the main thread, which checks and renames the
                // file just as it does for DownloadManager downloads.
                Handler(Looper.getMainLooper()).post {
                    onLoaded(enqueue)
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    removeTempFile(tempFile, source)
                    cancel(enqueue, source)
                    // An interrupted load ends without a toast. Other errors show one with the
                    // failure log that started the fallback.
                    if (e !is InterruptedException) {
                        val sourceName = source.name
                        showError(isUploading, sourceName, log)
                    }
                }
            }
        }

    }

    /**
     * Sends the CANCEL broadcast first, then forgets the id in both the fallback map and the
     * repository.
     */
    private fun cancel(enqueue: Long, source: CloudSource) {
        val intent = Intent(ACTION_DOWNLOAD)
        intent.putExtra(KEY_INTENT_ACTION, ACTION.CANCEL)
        intent.putExtra(KEY_INTENT_SOURCE, source)
        broadcastManager?.sendBroadcast(intent)

        retrofitLoading.remove(enqueue)
        downloadRepository?.remove(enqueue)

        // The service stops once no tasks remain or the repository is missing, after clearing what
        // is left of the repository.
        if (downloadRepository == null || !downloadRepository!!.hasTasks()) {
            downloadRepository?.clear()
            stopSelf()
        }
    }

    fun isSourceDownloading(source: CloudSource): Boolean {
        return downloadRepository?.isSourceExists(source) ?: false
    }

    fun cancelDownloading(source: CloudSource) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // Runs on the main thread. The task id found here is the DownloadManager id.
                downloadRepository?.getDownloadTask(source)?.apply {
                    // Removing the DownloadManager entry stops a queued download. For an id
                    // already in the fallback, cancel's repository removal is what makes
                    // isContinue false.
                    downloadManager?.remove(this)
                    cancel(this, source)
                }
            }
        })
    }

    override fun onDestroy() {
        unregisterBroadcast()
        // Shutting down the executor stops further poll passes after the receiver is gone.
        scheduledExecutor?.shutdown()
        super.onDestroy()
    }
}
