package com.zenvozo.cm_attachments

import com.zenvozo.ade.core.util.file.FileInput
import com.zenvozo.carrymap.files.interactor.IFileDownloader
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.repo.files.FilesRepository
import com.zenvozo.threading.BackgroundThread
import com.zenvozo.threading.MainThread
import java.io.File
import java.io.IOException
import java.io.Serializable

/**
 * Gets a file attachment out of the feature class's attachment table, as a file of its own name.
 */
class GpkgFileDownloader(private val detectRow: DetectRow, private val attachItem: AttachItem) : IFileDownloader, Serializable {

    override fun getFile(repository: FilesRepository, callback: IFileDownloader.Callback) {
        BackgroundThread.getInstance().post {
            val file = fetch(repository) ?: return@post
            MainThread.getInstance().post { callback.onFileInputReceived(FileInput.FromFilePath(file)) }
        }
    }

    /**
     * Writes the attachment into the repository; null when it can't be read. Runs on the caller's
     * thread.
     */
    fun fetch(repository: FilesRepository): File? {
        val data = GpkgAttachments.readData(detectRow, attachItem.oid) ?: return null
        val directory = File(repository.directory, "${attachItem.featureOID}_${attachItem.oid}")
        val file = File(directory, attachItem.name.ifEmpty { "attachment" })
        return try {
            directory.mkdirs()
            file.writeBytes(data)
            file
        } catch (e: IOException) {
            null
        }
    }
}
