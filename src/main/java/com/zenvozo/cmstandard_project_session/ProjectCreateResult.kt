/*
 * Result of creating a project: success and already-exists carry the file, while check and save
 * failures carry nothing.
 */
package com.zenvozo.cmstandard_project_session

import java.io.File

sealed class ProjectCreateResult {
    sealed class WithFile(val file: File) : ProjectCreateResult() {
        class SUCCESS(file: File) : WithFile(file)
        class ALREADY_EXISTS(file: File) : WithFile(file)
    }
    object CHECK_FAILED : ProjectCreateResult()
    object SAVE_FAILED : ProjectCreateResult()
}
