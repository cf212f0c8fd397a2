/*
 * Exports a GeoPackage source to a temporary file in one of four formats and hands the result to
 * the Android share sheet. export builds the file name and clears or prepares the target under the
 * temp directory. createTask then starts a job for the chosen format. Each job reports through one
 * completion callback, which either shows a failure message or opens the chooser through the
 * accessory's activity. KMZ and GPKG jobs may run on the executor carried by the export type and
 * fall back to plain execute.
 */
package com.zenvozo.cm_share

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.Result
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.task.Task
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.ade.core.util.file.FileUtils
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicFileType
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_basic.IBrandData
import com.zenvozo.cm_dialog.DialogKey
import java.io.File

class ShareBuilder(val type: ExportType, val source: GpkgSource, val author: String) {


    fun export(accessory: IShareAccessory, exportFileName: String?, showMessage: (Message) -> Unit, onExportCompleted: (() -> Unit)?): Task<*, *, *>? {
        // With no explicit name, the data set name is used and must be non-null; the name is then
        // passed through IBrandData.Author.getFileName with the author.
        var fileName = exportFileName ?: source.dataSetName!!
        fileName = IBrandData.Author.getFileName(fileName, author)
        // An empty extension leaves the name without a dot or suffix.
        if (type.ext.isNotEmpty()) fileName+="."+type.ext

        val file = File(AppDirectories.temp, fileName)

        // If the old target cannot be removed or recreated, nothing is started and null is
        // returned.
        if (isDeleteFailed(file)) {
            showMessage(Message(R.string.header_sorry, getFailedTitleRID()))
            return null
        }

        val task = createTask(file, accessory) { result ->
            if (result.isError) {
                showMessage(Message(R.string.header_sorry, R.string.msg_share_failed))
            }
            else {
                // If the activity is gone by completion time, the share, the completion callback
                // and the review request are all skipped silently.
                val act = accessory.act ?: return@createTask
                val intent = AndroidUtils.share(result.data, act, ADE.getString(R.string.msg_choose_application))
                act.startActivity(intent)
                onExportCompleted?.invoke()
                // request app review
                AppReview.onShareDataEvent(act)
            }
        }

        // This is null for GPX, because createTask returns a task only for the other three
        // formats.
        return task

    }

    /**
     * KMZ has its own export-failed text, and the other formats share the share-failed text.
     */
    private fun getFailedTitleRID(): Int {
        return when(type) {
            is ExportType.KMZ -> R.string.msg_export_failed
            is ExportType.GPX -> R.string.msg_share_failed
            is ExportType.Shape -> R.string.msg_share_failed
            is ExportType.GPKG -> R.string.msg_share_failed
        }
    }


    private fun createTask(
        file: File,
        accessory: IShareAccessory,
        completion: (Result<File>)->Unit
    ): Task<*, *, *>? {

        when(type) {
            is ExportType.KMZ -> {
                val task = object : ExportToKmzTask(accessory, source, file) {
                    override fun onFinished(result: Result<Int>) {
                        super.onFinished(result)
                        // The task's Int result is dropped, and success is mapped to the target
                        // file so completion always receives a Result<File>.
                        completion(if (result.isError) Result(Exception()) else Result(file))
                    }
                }
                val executor = type.executor
                // With no executor, or when executeOnExecutor returns null, the task is started
                // with execute() instead.
                if (executor == null || task.executeOnExecutor(executor) == null) task.execute()
                return task
            }
            is ExportType.Shape -> {
                val task = object : ExportToShapeTask(accessory, source, file) {
                    override fun onFinished(result: Result<File>) {
                        super.onFinished(result)
                        completion(result)
                    }
                }
                // Shape always uses the default execute and passes its File result straight
                // through.
                task.execute()
                return task
            }
            is ExportType.GPKG -> {
                // A GPKG export is a copy of the source into a FileSource at the target path with
                // the GPKG extension.
                val copyToFile = FileSource(file, BasicFileType.GPKG.ext)
                val task = object : PasteTask(accessory, copyToFile, source, false) {
                    override fun onFinished(result: Result<GpkgSource>) {
                        super.onFinished(result)
                        completion(if (result.isError) Result(Exception()) else Result(file))
                    }
                }
                val executor = type.executor
                if (executor==null || task.executeOnExecutor(executor)==null) task.execute()
                return task
            }
            is ExportType.GPX -> {
                // The app name falls back to an empty string when there is no activity or brand
                // data.
                val application = accessory.act?.castApplication as CMBasic.Application?
                val appName = application?.brandData?.appName ?: ""
                // The layer is read through the type's getter only now; if it is null, completion
                // fails at once and no progress dialog is shown.
                val layer = type.getLayer() as GPKGMapLayer?
                if (layer!=null) {
                    // The progress dialog shown here is hidden in both the success and the failure
                    // callback before completion runs.
                    accessory.getDialogsController()?.showProgress(DialogKey.DEFAULT, ADE.getString(R.string.msg_exporting), false, null)
                    ExportGpxTask().execute(appName, layer, type.fields, file, object :
                        ExportGpxTask.Callback {
                        override fun onLoaded() {
                            accessory.getDialogsController()?.hideProgress(DialogKey.DEFAULT)
                            completion(Result(file))
                        }

                        override fun onFailed() {
                            accessory.getDialogsController()?.hideProgress(DialogKey.DEFAULT)
                            completion(Result(Exception()))
                        }
                    })
                } else {
                    completion(Result(Exception()))
                }
            }
        }
        // Only the GPX branch reaches this line.
        return null
    }


    /**
     * Returns true on any failure. For directory types, an existing path is deleted and a fresh
     * empty directory is always made. For file types, only an existing file is deleted.
     */
    private fun isDeleteFailed(file: File): Boolean {
        val isDir = type.isDir
        if (isDir) {
            if (file.exists() && !FileUtils.deleteFile(file)) return true
            else if (!file.mkdir()) return true
        } else {
            if (file.exists() && !file.delete()) return true
        }
        return false
    }


}
