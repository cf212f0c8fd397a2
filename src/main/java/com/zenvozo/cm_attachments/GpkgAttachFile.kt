/*
 * Wraps an attachment row as a FileItem so the shared file views can list it. Name and content
 * type come straight from the AttachItem, and there is never a URL, so the file itself must come
 * through the supplied downloader. A content type beginning with "video" gets a preview drawn from
 * the video's first frame. The frame comes from the attachment's local file or, when it has none,
 * from the file GpkgFileDownloader writes into the repository. Other types keep the FileItem
 * default preview, and a video whose frame can't be read gets the generic preview for its name and
 * type.
 */
package com.zenvozo.cm_attachments

import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.files.interactor.IFileDownloader
import com.zenvozo.carrymap.files.model.FileItem
import com.zenvozo.carrymap.files.model.FilePreviewDownloader
import com.zenvozo.carrymap.images.interactor.IImageDownloader
import com.zenvozo.repo.files.FilesRepository

/**
 * A file attachment (anything but an image). A video is previewed by its first frame.
 */
class GpkgAttachFile(
    attachment: AttachItem,
    val index: Int,
    override val fileDownloader: IFileDownloader
) : FileItem {
    val attachItem: AttachItem = attachment

    override val name: String get() = attachItem.name
    override val contentType: String get() = attachItem.contentType
    override val fileUrl: String? get() = null

    override val previewDownloader: IImageDownloader
        get() = if (contentType.startsWith("video")) {
            // A new frame downloader is built on each read. When fileDownloader is not a
            // GpkgFileDownloader the cast gives null, so only an attachment that already has a
            // local file can yield a frame.
            VideoFrameDownloader(attachItem, fileDownloader as? GpkgFileDownloader)
        } else {
            super.previewDownloader
        }

    private class VideoFrameDownloader(
        private val attachItem: AttachItem,
        private val downloader: GpkgFileDownloader?
    ) : IImageDownloader {
        override fun getImage(width: Int, height: Int): Drawable? {
            // Blocking work on the calling thread: fetch reads the table row and writes the file
            // again on every call.
            val file = attachItem.file ?: downloader?.fetch(FilesRepository(ADE.getContext()))
            val frame = file?.let {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(it.absolutePath)
                    // The frame at time zero; it can be null, which falls through to the generic
                    // preview below.
                    retriever.getFrameAtTime(0)
                } catch (e: Exception) {
                    // A file the retriever can't open gives no frame, not an error.
                    null
                } finally {
                    // Released in finally, so the retriever is freed whether or not a frame was
                    // read.
                    retriever.release()
                }
            }
            return frame?.let { VideoPreview.shared.create(it) }
                ?: FilePreviewDownloader(attachItem.name, attachItem.contentType).getImage(width, height)
        }
    }
}
