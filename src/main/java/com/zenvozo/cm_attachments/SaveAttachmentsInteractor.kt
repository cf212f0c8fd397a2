package com.zenvozo.cm_attachments

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.ade.core.util.file.FileInput
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.carrymap.sdk.carto.FeatureLayer
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.geodatabase.Attachments
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass
import com.zenvozo.repo.files.FilesRepository
import com.zenvozo.threading.BackgroundThread
import com.zenvozo.threading.MainThread
import java.io.File

/**
 * Attaches files to features. A feature not saved yet (key 0 or less) gets them kept aside in
 * AttachmentsStorageProvider until addTempAttaches stores them with the saved feature.
 */
object SaveAttachmentsInteractor {

    interface Callback {
        fun onLoaded(item: AttachItem)
        fun onFailed()
    }

    /**
     * Copies each file and attaches it to the row's feature, off the main thread; the callback
     * runs on the main thread once per file.
     */
    fun addAttach(row: DetectRow, files: List<FileInput>, callback: Callback) {
        BackgroundThread.getInstance().post {
            files.forEach { input ->
                val item = try {
                    attach(row, input)
                } catch (e: Exception) {
                    null
                }
                MainThread.getInstance().post { if (item != null) callback.onLoaded(item) else callback.onFailed() }
            }
        }
    }

    /**
     * Stores the files kept aside as attachments of the saved feature oid, then forgets them.
     */
    fun addTempAttaches(featureClass: FeatureClass, oid: Long) {
        val provider = AttachmentsStorageProvider()
        val items = provider.attachItems.all
        if (items.isEmpty()) return
        val attachments = Attachments(featureClass, null)
        items.forEach { item ->
            val file = item.file ?: return@forEach
            try {
                file.inputStream().use { attachments.add(oid, item.name, item.contentType, file.length(), it) }
                file.delete()
            } catch (e: Exception) {
                // an unreadable file is left out
            }
        }
        attachments.dispose()
        provider.clearStorage()
    }

    private fun attach(row: DetectRow, input: FileInput): AttachItem? {
        val context = ADE.getContext()
        val name = input.attachmentInput.name.ifEmpty { "attachment" }
        val contentType = context.contentResolver.getType(input.uri)
            ?: AndroidUtils.getMimeType(name).takeIf { it != "*/*" }
            ?: "application/octet-stream"
        val isStored = row.oid > 0
        val directory = if (isStored) FilesRepository(context).directory else File(context.getExternalFilesDir(TEMP_DIRECTORY), "attachments")
        directory.mkdirs()
        val file = FileUtils.alternative(File(directory, name))
        val stream = input.openInputStream(context) ?: return null
        stream.use { source -> file.outputStream().use { source.copyTo(it) } }

        if (!isStored) {
            val item = AttachItem(AttachItem.TEMP_OID, null, name, contentType, file)
            AttachmentsStorageProvider().addAttachItem(item)
            return item
        }
        val featureClass = (row.layer as? FeatureLayer)?.featureClass ?: return null
        val attachments = Attachments(featureClass, null)
        val oid = try {
            file.inputStream().use { attachments.add(row.oid, name, contentType, file.length(), it) }
        } finally {
            attachments.dispose()
        }
        return AttachItem(oid, row, name, contentType, file)
    }

    // The directory AttachmentsStorageProvider keeps its store in.
    private const val TEMP_DIRECTORY = "Temp"
}
