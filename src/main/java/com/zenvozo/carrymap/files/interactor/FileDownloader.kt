/*
 * Hands over a file input it already holds: getFile passes it straight to the callback on the
 * calling thread and ignores the repository.
 */
package com.zenvozo.carrymap.files.interactor

import com.zenvozo.ade.core.util.file.FileInput
import com.zenvozo.repo.files.FilesRepository

/**
 * A file that is already at hand.
 */
class FileDownloader(private val fileInput: FileInput) : IFileDownloader {
    override fun getFile(repository: FilesRepository, callback: IFileDownloader.Callback) {
        callback.onFileInputReceived(fileInput)
    }
}
