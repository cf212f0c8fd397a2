/*
 * Offers a point's coordinates in a choice dialog and passes the chosen option to
 * ShareCoordinatesPresenter, which shares a GeoPackage point, sends a deep link or copies the
 * text. An analytics event is logged when the dialog opens and again for each option taken. The
 * options depend on brand data, because the link entry can be missing.
 */
package com.zenvozo.cm_share_coordinates

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_dialog.ChooseTypeDialog
import com.zenvozo.cm_share.IShareAccessory

internal class ShareCoordinates: IShareCoordinatesInput {
    private val presenter: ShareCoordinatesPresenter = ShareCoordinatesPresenter()
    override fun shareCoordinatesOpenDialog(accessory: IShareAccessory, coordinatesTxt: String, geoPoint: GeoPoint) {
        CMBasic.logEvent("identify_feature_share_coordinate")
        // With no activity, no dialog can be shown, so the call stops after logging the open
        // event.
        val act = accessory.act ?: return
        val dialog = ChooseTypeDialog<ShareCoordinatesFormat>(act)
        dialog.show(
            Message(R.string.action_share, coordinatesTxt),
            getShareFormats()
        )
        dialog.setResultListener { _dialog ->
            // -1 means a format was chosen
            val res = _dialog.result == -1
            if (res) {
                val dataType = _dialog.data as ShareCoordinatesFormat
                if (dataType == ShareCoordinatesFormat.SharePoint) {
                    CMBasic.logEvent("identify_feature_share_coordinate_point")
                    presenter.sharePoint(geoPoint, accessory)
                }
                else if (dataType is ShareCoordinatesFormat.ShareLink) {
                    CMBasic.logEvent("identify_feature_share_coordinate_link")
                    presenter.sendLink(geoPoint, act)
                }
                else if (dataType == ShareCoordinatesFormat.CopyCoordinates) {
                    CMBasic.logEvent("identify_feature_copy_coordinate")
                    presenter.copyCoordinates(coordinatesTxt)
                }
            }
            return@setResultListener true
        }
    }

    private fun getShareFormats(): List<ShareCoordinatesFormat>{
        // ShareLink.create() returns null when the brand has no deep link base. filterNotNull then
        // drops it, which leaves two entries.
        return listOf(
            ShareCoordinatesFormat.SharePoint,
            ShareCoordinatesFormat.ShareLink.create(),
            ShareCoordinatesFormat.CopyCoordinates
        ).filterNotNull()
    }
}
