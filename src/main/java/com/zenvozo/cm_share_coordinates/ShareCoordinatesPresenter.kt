/*
 * Carries out the coordinate share actions. sharePoint writes the point into a new point layer
 * backed by a temporary GeoPackage, waits on a background thread for the layer to load, and then
 * passes the layer, its source and the file to the router, which shows the export dialog. sendLink
 * joins an install hint with a deep link URL and opens the system chooser, and copyCoordinates
 * hands the text to CMBasic.
 */
package com.zenvozo.cm_share_coordinates

import android.app.Activity
import android.content.Intent

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.dispose.DisposeHelper
import com.zenvozo.ade.core.util.AndroidUtils
import com.zenvozo.carrymap.controls.LayerLoader
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.GpkgSource
import com.zenvozo.cm_coordinates.GeoDeeplinkData
import com.zenvozo.cm_geodatabase.LayerManager
import com.zenvozo.cm_row.GeometryInput
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cm_share.IShareAccessory
import com.zenvozo.threading.BackgroundThread

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal class ShareCoordinatesPresenter {
    private val shareCoordinatesRouter: IShareCoordinatesRouter = ShareCoordinatesRouter()

    fun sharePoint(geoPoint: GeoPoint, accessory: IShareAccessory) {
        // The file name is fixed, so every share uses the same path under AppDirectories.temp. The
        // router deletes this file when its dialog completes.
        val tempFile = getTempFile(getTempFileName())
        val cdate = Calendar.getInstance()
        val gpkgLayerName = getGpkgLayerName(cdate.time)

        val cgpkgFileName = Calendar.getInstance()
        val gpkgFileName = getGpkgFileName(cgpkgFileName.time)

        val gpkgLayer = LayerManager.getGPKGMapLayer(
            ADE.getContext() as CMBasic.Application<*, *>,
            gpkgLayerName,
            Geometry.Type.POINT,
            tempFile,
            false
        )

        BackgroundThread.getInstance().post {
            // The point is written only after waitLoad reports the layer as loaded, and the router
            // is called in the same callback after the row is committed.
            LayerLoader(DisposeHelper()).waitLoad(gpkgLayer) { layer ->
                createPointInGPKGLayer(gpkgLayer, geoPoint)
                // This source wraps the layer's source and type. The router deletes it during
                // cleanup.
                val source = SourceImpl(gpkgLayer.source, gpkgLayer.type)
                shareCoordinatesRouter.shareCoordinatesRouterShareGpkgItem(
                    layer as GPKGMapLayer,
                    GpkgSource(source),
                    gpkgFileName,
                    accessory,
                    tempFile)
            }
        }
    }

    fun sendLink(geoPoint: GeoPoint, activity: Activity){
        val data = GeoDeeplinkData(geoPoint, null)
        val installAppTxt = ADE.getString(
            R.string.install_app_txt,
            CMBasic.brandData.appName
        )
        // If the deep link data produces no URL, nothing is shared and no review event is
        // recorded.
        val url = data.toUrl()?.toString() ?: return
        // The text is the install hint, a space and a newline, followed by the URL.
        val share = installAppTxt + " \n" + url
        val chooser = Intent.createChooser(
            AndroidUtils.share(share),
            activity.getString(R.string.msg_choose_application)
        )
        activity.startActivity(chooser)
        AppReview.onShareDataEvent(activity)
    }

    fun copyCoordinates(text: String) {
        CMBasic.copyCoordinatesText(text)
    }

    private fun createPointInGPKGLayer(layer: GPKGMapLayer?, point: GeoPoint?) {
        // The geometry takes the row's spatial reference, so the single point is stored in the
        // layer's reference system. commit then writes the named row into the layer.
        val initData = StoreRow.InitData.WithGeometryType.Default(
            Geometry.Type.POINT,
            layer
        )
        val row = StoreRow(initData)
        val geom = Geometry(
            Geometry.Type.POINT,
            true,
            false,
            row.getSpatialReference()
        )
        geom.addPoint(point)
        row.applyGeometry(GeometryInput.FINISH(geom))
        row.setName(ADE.getString(R.string.nothing_found))
        row.commit()

    }

    private fun getTempFile(fileName: String): File {
        return File(AppDirectories.temp, fileName)
    }

    private fun getTempFileName(): String {
        return "temp.gpkg"
    }


    private fun getGpkgLayerName(cdate: Date): String {
        val fmt = "PointCoordinates_"
        // Locale.US keeps the digits ASCII on every device locale. The pattern gives twelve
        // digits: day, month, four-digit year, 24-hour hour and minute.
        val mdfmt = SimpleDateFormat("ddMMyyyyHHmm", Locale.US)
        val gpkgName = mdfmt.format(cdate)
        return fmt + gpkgName
    }

    private fun getGpkgFileName(cdate: Date): String {
        val fmt = "ShareCoordinates_"
        val mdfmt = SimpleDateFormat("ddMMyyyyHHmm", Locale.US)
        val gpkgName = mdfmt.format(cdate)
        return fmt + gpkgName
    }
}
