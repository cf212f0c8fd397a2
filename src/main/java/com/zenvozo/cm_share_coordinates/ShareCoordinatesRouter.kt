/*
 * Turns a loaded GeoPackage layer into a share dialog. ShareGpkgItemsLoader supplies the items the
 * user can choose. These items are packed with header, message and cancel strings, the source, the
 * layer and a GPX description field into a ShareGpkgInput for ShareDialogController. When the
 * dialog completes, the temporary data is removed.
 */
package com.zenvozo.cm_share_coordinates

import com.zenvozo.carrymap.dialog.model.ChooseItem
import com.zenvozo.carrymap.sdk.geodatabase.Workspace
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_share.GPXFields
import com.zenvozo.cm_share.IShareAccessory
import com.zenvozo.cm_share.ShareDialogController
import com.zenvozo.cm_share.ShareGpkgInput
import com.zenvozo.cm_share.ShareGpkgItemsLoader

import java.io.File

internal class ShareCoordinatesRouter: IShareCoordinatesRouter {
    override fun shareCoordinatesRouterShareGpkgItem(loadedLayer: GPKGMapLayer, source: GpkgSource, fileName : String, accessory: IShareAccessory, gpkgFile: File) {
        val loader = ShareGpkgItemsLoader()

        val shareItems: List<ChooseItem> = loader.loadShareItems(loadedLayer)
        val input: ShareGpkgInput = ShareGpkgInput (
            R.string.header_share_format,
            R.string.msg_share_format,
            R.string.dlg_btn_cancel,
            shareItems,
            source, loadedLayer, GPXFields("Description"),
            null
            )

        // The timestamped name built by the presenter is set after construction, because it is not
        // a constructor argument.
        input.fileName = fileName
        val shareGpkgDialogController = ShareDialogController(input)
        // Remove the temporary GeoPackage once the dialog is done
        shareGpkgDialogController.showDialog(accessory, null){
            // The steps run in order: file, workspace, source. Any exception is caught and
            // ignored, so a failure in an earlier step skips the later ones without reaching the
            // dialog.
            try {
                gpkgFile.delete()
                Workspace.clearWorkspace(false)
                source.delete()
            } catch (e:Exception) {}
        }
    }
}
