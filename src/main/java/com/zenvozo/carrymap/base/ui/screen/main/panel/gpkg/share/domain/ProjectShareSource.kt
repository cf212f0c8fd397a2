/*
 * Supplies the share flow with a map package file made from the current project. When a map view
 * repository is present, the project is saved first and export starts only after the save
 * succeeds. Otherwise export starts at once. Export runs on a background thread: it builds the
 * package from the project and map state, writes it to a file with the shared cancel token, and
 * hands the result to the completion on the main thread.
 */
package com.zenvozo.carrymap.base.ui.screen.main.panel.gpkg.share.domain

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.cm_basic.IMapViewRepository
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_project_session.SaveListener
import com.zenvozo.cm_share.IShareSource
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.cmprj.exportFile
import com.zenvozo.threading.BackgroundThread
import com.zenvozo.threading.MainThread
import java.io.File
import java.io.IOException

internal class ProjectShareSource(
    val projectManager: ProjectManager,
    val mapViewRepo: IMapViewRepository?,
): IShareSource {

    override fun getShareSourceProgressTitleRID() = R.string.msg_exporting
    override fun getShareSourceCaption(): String = ""

    /**
     * One token per instance. It is handed to the share UI and also passed to exportFile, so both
     * sides hold the same object.
     */
    val trackCancel = TrackCancel()
    override fun getShareSourceTrackCancel(): TrackCancel = trackCancel

    override fun shareSourceLoad(completion: (Result<File>) -> Unit) {
        if (mapViewRepo != null) {
            projectManager.save(object: SaveListener{
                override fun onSaving(source: ProjectSource) {
                }

                override fun onSaved(source: ProjectSource) {
                    exportImpl(completion)
                }

                // A failed save ends the flow with an IOException result, and no export is
                // attempted.
                override fun onFailed(message: Message) {
                    completion(Result.failure(IOException()))
                }
            }, mapViewRepo)
        }
        else
            exportImpl(completion)
    }

    private fun exportImpl(completion: (Result<File>) -> Unit) {
        BackgroundThread.getInstance().post {
            val mp = projectManager.exportToMapPackage(mapViewRepo?.mapState)
            val res: Result<File> = try {
                val f = mp.exportFile(trackCancel = trackCancel)
                Result.success(f)
            }
            catch (ex: Exception) {
                Result.failure(ex)
            }
            MainThread.getInstance().post {
                completion(res)
            }
        }
    }
}
