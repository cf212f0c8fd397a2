package com.zenvozo.carrymap.files.interactor

import com.zenvozo.ade.core.util.file.FileInput
import com.zenvozo.repo.files.FilesRepository

/**
 * Gets a file to open or share, fetching it into the repository when it is not at hand.
 */
interface IFileDownloader {
    /**
     * The callback runs on the main thread, and only when the file was got.
     */
    fun getFile(repository: FilesRepository, callback: Callback)

    interface Callback {
        fun onFileInputReceived(input: FileInput)
    }
}
