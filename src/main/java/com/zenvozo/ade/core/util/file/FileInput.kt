package com.zenvozo.ade.core.util.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.zenvozo.ade.core.Result
import com.zenvozo.ade.core.util.AndroidUtils
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * A file given either by its path or by a content URI.
 */
sealed class FileInput {

    abstract val uri: Uri

    /**
     * Name and size of the file.
     */
    abstract val attachmentInput: AttachmentInput

    class FromFilePath(val file: File) : FileInput() {
        override val uri: Uri
            get() = Uri.fromFile(file)

        override val attachmentInput: AttachmentInput
            get() = AttachmentInput(file.name, file.length())
    }

    class FromUri(override val uri: Uri) : FileInput() {
        override val attachmentInput: AttachmentInput by lazy { AttachmentInput(uri) }
    }

    @Throws(IOException::class)
    fun openInputStream(context: Context): InputStream? = context.contentResolver.openInputStream(uri)

    /**
     * An intent that opens the file in another app or, with forShare, shares it. A file path is
     * handed over through the app's FileProvider ("<package>.provider").
     */
    fun getPresentIntent(forShare: Boolean, context: Context): Result<Intent> {
        val contentUri = try {
            when (this) {
                is FromFilePath -> FileProvider.getUriForFile(context, context.packageName + ".provider", file)
                is FromUri -> uri
            }
        } catch (e: IllegalArgumentException) {
            return Result(e)
        }
        val type = context.contentResolver.getType(contentUri) ?: AndroidUtils.getMimeType(attachmentInput.name)
        val intent = if (forShare) {
            Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, contentUri)
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, type)
        }
        return Result(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
