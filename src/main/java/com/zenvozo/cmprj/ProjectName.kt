/*
 * Derives a project's display name and autosave flag from its file, and builds a new project
 * directory name from them.
 */
package com.zenvozo.cmprj

import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.cm_basic.AppDirectories
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Regex

data class ProjectName(
    val name: String,
    val isAutosaved: Boolean
) {
    constructor(file: File) : this(
        name = file.parentFile?.name ?: "",
        isAutosaved = file.absolutePath.contains(AppDirectories.autosavedProjects?: ""),
    )

    val free: String get() =
        name.trim { it <= ' ' }.let { trimmed ->

            val path = if(isAutosaved) AppDirectories.autosavedProjects else AppDirectories.myProjects
            // Autosaved names get "_" plus the day, a US three-letter month and the year, with
            // anything not alphanumeric stripped from that date part only. The result is then
            // passed through FileUtils.alternative under the matching projects directory.
            val validFileName = if(isAutosaved) {
                trimmed + "_" + SimpleDateFormat("ddMMMyyyy", Locale.US).format(Date()).replace(Regex("[^a-zA-Z0-9]"), "")
            } else trimmed

            val fileNotExists = FileUtils.alternative(File(path, validFileName))

            fileNotExists.name
        }
}
