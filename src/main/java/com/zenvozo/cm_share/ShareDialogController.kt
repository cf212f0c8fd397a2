/*
 * Shows a chooser of export formats and, on selection, maps the picked FormatLayerType to an
 * ExportType and runs ShareBuilder with it. Only KMZ and GPKG receive the executor. GPX receives
 * the input's fields and a lambda that reads the loaded layer when the export runs. Failure
 * messages go to the accessory's dialogs controller as info dialogs.
 */
package com.zenvozo.cm_share

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.dialog.presenter.ChooseItemListener
import com.zenvozo.carrymap.dialog.view.ChooseItemDialog
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.GpkgSource
import java.util.concurrent.Executor

class ShareDialogController(val input: ShareGpkgInput) {

    fun showDialog(accessory: IShareAccessory, executor: Executor?, onDone: (()->Unit)?) {

        // Without an activity, no dialog is shown and onDone is not called.
        val activity = accessory.act ?: return

        val presenter = object : ChooseItemListener {

            override fun onItemSelected(item: Any) {
                val layerType = item as FormatLayerType

                // The input's selection hook fires before the export starts.
                input.onItemSelected?.invoke(layerType)

                val type = when(layerType) {
                    FormatLayerType.KMZ -> {
                        ExportType.KMZ(executor)
                    }
                    FormatLayerType.SHAPE -> {
                        ExportType.Shape()
                    }
                    FormatLayerType.GPKG -> {
                        ExportType.GPKG(executor)
                    }
                    FormatLayerType.GPX -> {
                        // The lambda defers reading loadedLayer until the GPX export calls
                        // getLayer.
                        ExportType.GPX(input.gpxFields, { input.loadedLayer })
                    }
                }

                // The author is read from settings at selection time, not when the dialog opens.
                val author = CMBasic.settings.author

                presentExport(type, input.source, input.fileName, author, accessory, onDone)

            }

        }

        val dialog = ChooseItemDialog()
        // onDone is passed to the dialog here, and also to presentExport as the export completion
        // callback.
        dialog.showDialog(activity, ADE.getString(input.dialogHeaderRID), ADE.getString(input.dialogMessageRID), input.types, input.cancelRID, onDone)
        dialog.setListener(presenter)

    }


    private fun presentExport(type: ExportType, source: GpkgSource, fileName: String?, author: String, accessory: IShareAccessory, onExportCompleted: (()->Unit)?) {
        // The task returned by export is discarded, so the export cannot be cancelled from here.
        ShareBuilder(type, source, author).export(accessory, fileName, { message ->
            accessory.getDialogsController()?.showInfo(message)
        }, onExportCompleted)
    }



}
