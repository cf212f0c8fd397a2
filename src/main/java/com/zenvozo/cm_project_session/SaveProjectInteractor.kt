/*
 * Serializes a project's workspace to XML in a fresh temp file on the background thread, then
 * moves that file onto the path in source.pointer, creating its parent directory when needed.
 * onSaving runs on the caller's thread before the work is queued, and onSaved or onFailed is later
 * posted to the main thread. On either outcome, the finally block deletes any leftover temp file
 * and records the source in the recent list.
 */
package com.zenvozo.cm_project_session

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.util.code.Reduction
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_recent.RecentManager
import com.zenvozo.cm_types_specific.ProjectItem
import com.zenvozo.cmprj.Description
import com.zenvozo.cmprj.Platform
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.cmprj.R
import com.zenvozo.cmprj.Workspace
import com.zenvozo.threading.IBackgroundThread
import com.zenvozo.threading.IMainThread

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

import org.simpleframework.xml.core.Persister
import org.simpleframework.xml.stream.Format
import org.simpleframework.xml.transform.RegistryMatcher

/**
 * Save a project in a new thread.
 *
 * The main thread will report a result about the success or failure when saving is complete.
 *
 * If the directory of the workspace does not exist, it will create a new
 * directory for saving workspace first.
 *
 */
class SaveProjectInteractor(private val mainThread: IMainThread,
                            private val backgroundThread: IBackgroundThread) {

    /**
     * onSaving is invoked on the thread that calls execute; onSaved and onFailed are delivered
     * through mainThread.
     */
    interface Callback {
        fun onSaving(source: ProjectSource)
        fun onSaved(source: ProjectSource)
        fun onFailed(message: Message)
    }

    fun execute(source: ProjectSource, callback: Callback? = null) {
        callback?.onSaving(source)
        backgroundThread.post {
            // Declared outside the try so the finally block can delete the temp file even when a
            // later step throws.
            var t: File? = null
            try {
                val workspace: Workspace = source.workspace
                t = getTempFile()

                // The persister applies these transformers wherever Platform.ID or Locale values
                // appear inside the workspace.
                val matcher = RegistryMatcher()
                matcher.bind(Platform.ID::class.java, Platform.IDTransformer())
                matcher.bind(Locale::class.java, Description.LocaleTransformer())

                val format = Format(ADE.getString(R.string.format_xml_ver_one_utf))
                val persister = Persister(matcher, format)
                persister.write(workspace, t)

                Reduction.assertThreadInterrupted()

                // Start to seal the project
                if (!t.exists()) {
                    throw ProjectException(R.string.msg_cant_move_new_workspace)
                }

                // Create the parent directory when it is missing or is not a directory
                val proj = File(source.pointer)
                val dir = proj.parentFile
                if (dir != null) {
                    if (dir.exists()) {
                        if (!proj.exists()) {
                            // The non-directory case is only handled when the project file is
                            // missing; the blocking entry is deleted and replaced with a
                            // directory, and either step failing aborts the save.
                            if (!dir.isDirectory && (!dir.delete() || !dir.mkdir())) {
                                throw ProjectException(R.string.msg_cant_move_new_workspace)
                            }
                        }
                    } else {
                        // mkdir creates only the last path level, so a missing grandparent makes
                        // this fail and the save abort.
                        val created = dir.mkdir()
                        if (!created) {
                            throw ProjectException(R.string.msg_cant_move_new_workspace)
                        }
                    }
                }

                val renamed = t.renameTo(proj)
                // Fallback when the direct rename fails: both files must still exist, then the old
                // project is deleted and the temp file moved in again.
                if (!renamed) {
                    // Option1, previous workspace and temp file are exist...
                    if (!proj.exists()) {
                        throw ProjectException(R.string.msg_cant_move_new_workspace)
                    }
                    if (!t.exists()) {
                        throw ProjectException(R.string.msg_cant_move_new_workspace)
                    }
                    val deleted = proj.delete()
                    if (deleted) {
                        val reverted = t.renameTo(File(proj.path))
                        if (!reverted) {
                            throw ProjectException(R.string.msg_cant_move_to_previous_workspace)
                        }
                    } else {
                        // Option2, delete previous workspace failed.
                        // Try to overwrite the previous workspace
                        val finished = t.renameTo(proj)
                        if (!finished) {
                            throw ProjectException(R.string.msg_cant_delete_previous_workspace)
                        }
                    }
                }
            } catch (e: Exception) {
                // Example: a failed mkdir yields msg_cant_move_new_workspace, while an IOException
                // from the persister yields msg_cant_write_workspace.
                val rid = if (e is ProjectException) e.rid
                else R.string.msg_cant_write_workspace
                mainThread.post {
                    callback?.onFailed(Message(R.string.header_sorry, rid))
                }
                // Skips the onSaved post below; the finally block still runs before the lambda
                // returns.
                return@post
            } finally {
                // After a successful rename the temp path no longer exists, so this only removes
                // files left by a failure.
                if (t != null && t.exists()) {
                    t.delete()
                }
                RecentManager().put(ProjectItem.Builder().build(source))
            }

            mainThread.post {
                callback?.onSaved(source)
            }
        }
    }

    @Throws(IOException::class)
    private fun getTempFile(): File {
        val dir = AppDirectories.temp
        val file = File(dir, "${UUID.randomUUID()}.temp")
        // Remove a leftover file of the same name, then create a fresh one
        if (file.exists() && !file.delete() || !file.exists() && !file.createNewFile()) {
            throw IOException()
        }
        return file
    }
}
