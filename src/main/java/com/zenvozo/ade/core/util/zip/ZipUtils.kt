package com.zenvozo.ade.core.util.zip

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipUtils {

    /**
     * Asked between entries whether to go on; a stop ends the work with an IOException.
     */
    interface ICancellationToken {
        val isContinue: Boolean
    }

    /**
     * Packs a file, or the contents of a directory (paths relative to it), into a zip file.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun zip(source: File, zipFile: File, token: ICancellationToken? = null) {
        ZipOutputStream(FileOutputStream(zipFile)).use { output ->
            val files = if (source.isDirectory) source.walkTopDown().filter { it.isFile } else sequenceOf(source)
            for (file in files) {
                checkContinue(token)
                if (file == zipFile) continue
                val name = if (source.isDirectory) file.relativeTo(source).invariantSeparatorsPath else file.name
                output.putNextEntry(ZipEntry(name))
                FileInputStream(file).use { it.copyTo(output) }
                output.closeEntry()
            }
        }
    }

    /**
     * Unpacks a zip file into a directory; entries that would land outside it are refused.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun unzip(zipFile: File, directory: File, token: ICancellationToken? = null) {
        val rootPath = directory.canonicalPath + File.separator
        ZipInputStream(FileInputStream(zipFile)).use { input ->
            var entry = input.nextEntry
            while (entry != null) {
                checkContinue(token)
                val file = File(directory, entry.name)
                if (!file.canonicalPath.startsWith(rootPath)) {
                    throw IOException("Entry outside of the directory: " + entry.name)
                }
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    FileOutputStream(file).use { input.copyTo(it) }
                }
                entry = input.nextEntry
            }
        }
    }

    private fun checkContinue(token: ICancellationToken?) {
        if (token != null && !token.isContinue) {
            throw IOException("Cancelled")
        }
    }
}
