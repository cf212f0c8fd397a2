package com.zenvozo.carrymap.files.model

import android.content.Intent
import android.graphics.drawable.Drawable
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.carrymap.files.interactor.IFileDownloader
import com.zenvozo.carrymap.images.interactor.IImageDownloader

/**
 * A file attachment: a file got through its downloader, or a link.
 */
interface FileItem {
    val name: String
    val contentType: String?
    val fileDownloader: IFileDownloader?
    val fileUrl: String?

    /**
     * The preview shown for the file in attachment lists: an icon of its type.
     */
    val previewDownloader: IImageDownloader
        get() = FilePreviewDownloader(name, contentType)
}

/**
 * Shares the link of the item as text; null when it has none.
 */
fun FileItem.getShareUrlIntent(): Intent? {
    val url = fileUrl ?: return null
    return Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
}

class FilePreviewDownloader(private val name: String, private val contentType: String?) : IImageDownloader {
    override fun getImage(width: Int, height: Int): Drawable? {
        val icons = RIDContainer.shared ?: return null
        val icon = when (FileUtils.getExtension(name)?.lowercase()) {
            "doc" -> icons.doc_preview
            "docx" -> icons.docx_preview
            "xls" -> icons.xls_preview
            "xlsx" -> icons.xlsx_preview
            "txt" -> icons.txt_gallery_image
            "pdf" -> icons.pdf_preview
            else -> when {
                contentType?.startsWith("video") == true -> icons.video_preview
                contentType?.startsWith("audio") == true -> icons.audio_preview
                else -> icons.attachment_file
            }
        }
        // A copy of its own for each view showing it.
        return icon.constantState?.newDrawable() ?: icon
    }
}
