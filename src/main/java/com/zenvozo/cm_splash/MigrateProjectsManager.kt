/*
 * Reorganizes the user's project files on a serial background thread and reports completion on the
 * main thread. oldMigrateImpl first moves projects from the app's external "myProjects" directory
 * into My_projects under AppDirectories.local. migrateTo5_6 then moves each .prj file into its own
 * folder and copies the shared graphic-notes GeoPackage there when needed. Each step catches its
 * own exceptions, so a failure in the first does not skip the second.
 */
package com.zenvozo.cm_splash

import android.content.Context

import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread

import java.io.File

class MigrateProjectsManager(private val context: Context) {
    /**
     * Completion is posted to the main thread after both steps run, whatever their outcome.
     */
    fun migratesMyProjects(completion: () -> Unit) {
        val serialBackgroundThread = SerialBackgroundThread.getInstance()
        serialBackgroundThread.post {
            try {
                oldMigrateImpl()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                migrateTo5_6()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            MainThread.getInstance().post { completion() }
        }
    }

    private fun migrateTo5_6() {
        val ap = listOfNotNull(AppDirectories.autosavedProjects, AppDirectories.myProjects )

        val labelsGpkgFile = File(AppDirectories.local, ".graphic_notes.gpkg")

        // Go through all project sources and create an individual directory
        for (projectsPath in ap) {
            // An unreadable or missing directory yields an empty array, so that source is skipped.
            val files = File(projectsPath).listFiles() ?: arrayOf()
            for (file in files) {
                val source = file.absolutePath
                if (file.isDirectory) {
                    // If we find a directory that is not a project source, we delete it
                    if (file.listFiles()?.any {it.extension == "prj"} != true) {
                        try {
                            // File.delete removes only empty directories, so a non-project
                            // directory that still has contents stays; the result is not checked.
                            file.delete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                if (file.extension == "prj") {
                    val projectName = file.nameWithoutExtension
                    val srcProjectDir = File(projectsPath, projectName)
                    val dstPrjFile = File(srcProjectDir.absolutePath, file.name)
                    // A .prj file that ProjectSource cannot read is skipped and stays where it is.
                    val workspace = try {
                        ProjectSource.readWorkspace(source)
                    } catch (e: Exception) {
                        continue
                    }
                    try {
                        // An existing directory with the project's name is removed only if it is
                        // empty; mkdirs then creates it if it is missing.
                        srcProjectDir.delete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    srcProjectDir.mkdirs()
                    // The notes package is copied only for projects with a layer matching
                    // "GraphicNotes", and an existing copy is never overwritten.
                    val hasGraphicNotesGpkg = workspace.layers?.firstOrNull {it.matchType("GraphicNotes")} != null
                    val gpkgCopy = File(srcProjectDir, ".graphic_notes.gpkg")
                    if (hasGraphicNotesGpkg && labelsGpkgFile.exists() && !gpkgCopy.exists()) {
                        // The copy is skipped when the shared file is missing or the target
                        // already exists, so the remaining projects are still migrated.
                        labelsGpkgFile.copyTo(gpkgCopy, false)
                    }
                    // The rename result is not checked; for example, myProjects/Trip.prj becomes
                    // myProjects/Trip/Trip.prj.
                    file.renameTo(dstPrjFile)
                }
            }
        }
        try {
            // The shared package is deleted only after all sources are processed, so a later run
            // finds no file and copies nothing.
            labelsGpkgFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun oldMigrateImpl() {
        val files =
            context.getExternalFilesDir("myProjects") ?: return
        val path = files.absolutePath
        val sourceDirectory = File(path)
        if (sourceDirectory.exists() && sourceDirectory.isDirectory) {
            val projectFiles = sourceDirectory.listFiles() ?: arrayOf<File>()
            if (projectFiles.isEmpty()) {
                // If the user has not created any projects yet, we delete the old projects
                // location and do nothing else.
                sourceDirectory.deleteRecursively()
                return
            }
            val localDirectory = AppDirectories.local ?: return
            val targetDirectory = File(localDirectory, "My_projects")
            // mkdirs returns false when My_projects already exists or cannot be created, so no
            // files move in either case.
            if (!targetDirectory.mkdirs()) return
            var allMoved = true
            for (file in projectFiles) {
                if (!file.renameTo(File(targetDirectory.absolutePath, file.name))) allMoved = false
            }
            // The old directory is removed only when every rename succeeded, so files that failed
            // to move are not lost.
            if (allMoved) sourceDirectory.deleteRecursively()
        }
    }
}
