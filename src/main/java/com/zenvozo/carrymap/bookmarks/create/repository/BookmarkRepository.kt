package com.zenvozo.carrymap.bookmarks.create.repository

import android.content.Context
import java.io.File

/** The folder of the app's bookmarks, named by the brand. */
object BookmarkRepository {
    private var folderName = "Bookmarks"

    @JvmStatic
    fun setFolderName(folderName: String) {
        this.folderName = folderName
    }

    @JvmStatic
    fun getDirectory(context: Context): File = File(context.filesDir, folderName).apply { mkdirs() }
}
