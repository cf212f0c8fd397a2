package com.zenvozo.repo.files

import android.content.Context
import java.io.File

/**
 * Where files fetched for viewing or sharing (attachments) are kept: a folder in the app's cache.
 */
class FilesRepository(context: Context) {

    val directory: File = File(context.applicationContext.cacheDir, DIRECTORY_NAME).apply { mkdirs() }

    companion object {
        const val DIRECTORY_NAME = "files"
    }
}
