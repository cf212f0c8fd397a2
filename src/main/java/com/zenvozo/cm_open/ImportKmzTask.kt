/*
 * Runs a KMZ/KML import into a given GeoPackage file as a cancellable task. A task dialog is shown
 * before the work and hidden in onFinished. Errors come back as a Result carrying a message, not
 * as an exception.
 */
package com.zenvozo.cm_open

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.Result
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.core.task.Task
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.carrymap.sdk.kml.Kml
import com.zenvozo.carrymap.sdk.kml.KmlImportResult
import com.zenvozo.cm_dialog.DialogsController
import java.io.File

/**
 * Kmz/kml import task
 */
open class ImportKmzTask(
        val dialogsController: com.zenvozo.cm_dialog.DialogsController,
        disposeHelper: DisposeHelper,
        val kmzFile: File,
        val gpkgFile: File
) : Task<Void, Void, Result<KmlImportResult>>(disposeHelper) {

    private val trackCancel: TrackCancel = TrackCancel()

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // The import token is cancelled only on the first cancel that allows interruption; the
        // base cancel always runs.
        if (!isCancelled && mayInterruptIfRunning)
            trackCancel.cancel()
        return super.cancel(mayInterruptIfRunning)
    }

    override fun onPreExecute() {
        dialogsController.showTask(this, ADE.getString(R.string.msg_importing))
    }

    override fun onBackground(vararg params: Void?): Result<KmlImportResult> {
        return try {
            // The token lets a running import see a cancel.
            val result = Kml.importFromKmz(kmzFile.absolutePath, gpkgFile.absolutePath, trackCancel)
            Result(result)
        } catch (e: Exception) {
            Result(Message(R.string.header_sorry, R.string.msg_import_failed))
        }
    }

    override fun onFinished(result: Result<KmlImportResult>) {
        // Only hides the dialog; the result is not handled here.
        dialogsController.hideTask()
    }
}
