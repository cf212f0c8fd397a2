/*
 * Captures an attachment's display name and byte size, given directly or read from the content
 * resolver for a Uri.
 */
package com.zenvozo.ade.core.util.file

import android.net.Uri
import android.provider.OpenableColumns

import com.zenvozo.ade.core.ADE

class AttachmentInput {
    val name: String
    val size: Long

    constructor(name: String, size: Long) {
        this.name = name
        this.size = size
    }

    constructor(uri: Uri) {
        // Fallback name: the text after the last slash of the Uri's last path segment, or empty if
        // there is none.
        val fileName = uri.lastPathSegment?.split("/")?.lastOrNull().orEmpty()

        var name: String? = null
        var size: Long? = null
        val cursor = try {
            ADE.contentResolver?.query(uri, null, null, null, null)
        } catch (e: Exception) {
            null
        }

        // A failed or null query yields the fallback name and a size of -1.
        if (cursor == null) {
            this.name = fileName
            this.size = -1
            return
        }

        // Any read failure leaves name or size null, so the fallbacks apply; the cursor is closed
        // either way.
        try {
            cursor.moveToFirst()
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            name = cursor.getString(nameIndex)
            size = cursor.getLong(sizeIndex)
        } catch (_: Exception) {
        } finally {
            cursor.close()
        }

        this.name = name ?: fileName
        this.size = size ?: -1
    }
}
