package com.zenvozo.carrymap.print.repo

import android.content.Context
import java.io.File

/**
 * Where printed maps are written: a folder in the app's cache, which its FileProvider shares.
 */
class FileRepository(context: Context?) {

    private val directory: File? = context?.applicationContext?.cacheDir?.let { File(it, DIRECTORY_NAME) }

    /** The file of the name in the print folder, made if missing; null without a context. */
    fun getFile(name: String): File? {
        val directory = directory ?: return null
        directory.mkdirs()
        return File(directory, name)
    }

    companion object {
        const val DIRECTORY_NAME = "print"
    }
}
