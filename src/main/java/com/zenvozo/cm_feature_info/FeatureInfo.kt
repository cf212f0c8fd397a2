/*
 * Defines the contracts that a feature info screen is wired through, plus shared static helpers.
 * An IAccessory reaches the host activity, dialogs, panel helper, map view and current location
 * through its IActivity, and uses them to open share choosers, URLs and the image gallery. An
 * ISource supplies the shown feature's coordinates, geometry, symbols, menu items and field
 * contents, while ILayout and the globally set ILayoutCreator choose layouts. The companion keeps
 * the pending QR field name between presentQR and getQR, so getQR yields a success only after a
 * matching presentQR. It also works out label points and builds a shadowed background drawable.
 */
package com.zenvozo.cm_feature_info

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.location.Location
import android.net.Uri
import android.view.View

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.core.Result
import com.zenvozo.carrymap.controls.ui.panel.PanelHelper
import com.zenvozo.carrymap.gallery.GalleryActivity
import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.carrymap.sdk.detected.DetectRow
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.util.FindViewDirection
import com.zenvozo.carrymap.sdk.util.findView
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_basic.AppReview
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_basic.ScaleRange
import com.zenvozo.cm_basic.getScaleRange
import com.zenvozo.cm_dialog.DialogsController
import com.zenvozo.cm_symbol_selection.SymbolModel
import com.zenvozo.qr_scanner.QRIntegrator
import com.zenvozo.qr_scanner.entity.ScanResult

import java.io.Serializable

class FeatureInfo {
    /**
     * Resource ids for one feature info layout; only layoutId is required, so a layout may lack a
     * list, web view or short content area.
     */
    data class LayoutRIDs (val layoutId:Int, val contentListId: Int?,val contentWebViewId: Int?, val shortContentId:Int?)

    interface IAccessory {
        val featureInfoAccessorySource:ISource?
        val featureInfoAccessoryActivity: IActivity?
        val featureInfoAccessoryFragment: BasicFragment<*>?
        val featureInfoAccessoryIsSupportDeleteAttach: Boolean
        fun featureInfoAccessoryShareCoordinates(coordinatesTxt: String, geoPoint: GeoPoint)

        /**
         * Each of these default getters resolves through featureInfoAccessoryActivity, so all of
         * them are null while it is null.
         */
        val activity: BasicActivity<*>?
            get() = featureInfoAccessoryActivity?.featureInfoActivity

        val dialogsController: DialogsController?
            get() = featureInfoAccessoryActivity?.featureInfoActivity?.dialogsController

        val panelHelper: PanelHelper?
            get() = featureInfoAccessoryActivity?.featureInfoPanelHelper

        /**
         * Searches downward from the activity window's decor view for a MapView.
         */
        val mapView: MapView?
            get() = activity?.window?.decorView?.findView(MapView::class.java,
                FindViewDirection.DOWN)

        /**
         * Location from the map's location provider result; null if any link in the chain is
         * missing.
         */
        val location: Location?
            get() = mapView?.locationManager?.locationProvider?.result?.location

        /**
         * On error, shows the result message in a dialog. On success, wraps result.data in an app
         * chooser and reports a share event to AppReview. On success with no activity, nothing
         * happens.
         */
        fun handleAttachmentIntent(result: Result<Intent>){
            if(result.isError){
                dialogsController?.showInfo(result.message)
            }else {
                val activity = this.activity ?: return

                activity.startActivity(Intent.createChooser(result.data,ADE.getString(R.string.msg_choose_application)))
                AppReview.onShareDataEvent(activity)
            }
        }

        /**
         * Hands the URL to any app that handles ACTION_VIEW; does nothing when there is no
         * activity.
         */
        fun openUrl(fileUrl:String){
            val i = Intent(Intent.ACTION_VIEW,Uri.parse(fileUrl))
            activity?.startActivity(i)
        }

        /**
         * The list is cast to Serializable for the extra, so its runtime class must implement
         * Serializable or the cast throws. The gallery is started from the accessory fragment with
         * REQUEST_IMAGE_GALLERY and slide animations; without a fragment, nothing is launched.
         */
        fun showImages(images: List<ImageItem>, position: Int, isSupportDeleteAttach:Boolean) {
            val featureInfoAccessoryFragment = this.featureInfoAccessoryFragment ?: return
            val intent = Intent(featureInfoAccessoryFragment.context, GalleryActivity::class.java)
            intent.putExtra("GalleryActivity.key_intent_list_image_loader", images as Serializable)
            intent.putExtra("GalleryActivity.key_intent_image_position", position)
            intent.putExtra("GalleryActivity.key_intent_is_deletable", isSupportDeleteAttach)
            featureInfoAccessoryFragment.startActivityForResult(intent, REQUEST_IMAGE_GALLERY,
                com.zenvozo.ade.R.anim.act_slide_in_left, com.zenvozo.ade.R.anim.act_slide_out_left)
        }
    }

    /**
     * Host side of the screen: the activity, panel helper, bottom view and whether zooming is
     * allowed.
     */
    interface IActivity {
        val featureInfoActivity: BasicActivity<*>?
        val featureInfoPanelHelper: PanelHelper?
        val featureInfoBottomView: View?
        val featureInfoZoomAllowed: Boolean
    }

    interface ILayout {
        val featureInfoLayoutController: FeatureInfoViewController<*>?
        fun featureInfoLayoutApply(fragment: BasicFragment<*>, uiState: UIState)
    }

    /**
     * Data provider for the feature being shown; every member may be absent except the opacity.
     */
    interface ISource {
        fun featureInfoSourceGetCoordinates(): String?
        fun featureInfoSourceGetInitialCoordinates(mainWkid: Int): String?
        fun featureInfoSourceGetInitialGeoPoint(): GeoPoint?
        fun featureInfoSourceGetMenuItems(accessory: IAccessory): List<MenuItem>?
        val featureInfoSourceCMFSource: ICMFSource?
        val featureInfoSourceFieldContentsSource: IFieldContentsSource?
        val featureInfoSourceAttachmentsProvider: DetectRow?
        val featureInfoSourceGeometry: Geometry?
        val featureInfoSourceGeometryType: Geometry.Type?
        val featureInfoSourceSubtitle: String?
        val featureInfoSourceSymbol: Symbol?
        val featureInfoSourceSymbolsList: List<SymbolModel>?
        val featureInfoSourceOpacity: Float
    }

    /**
     * Picks layout ids per detected row; installed through the static layoutCreator.
     */
    interface ILayoutCreator {
        fun getLayoutRids(detectRow: DetectRow):LayoutRIDs
    }

    companion object {
        const val REQUEST_IMAGE_GALLERY = 0x10
        /**
         * Single pending slot: a second presentQR before the scan result arrives overwrites the
         * first field name.
         */
        private var qrField:String? = null

        fun presentQR(fieldName:String, activity: Activity) {
            qrField = fieldName
            QRIntegrator.startScan(activity)
        }

        /**
         * Returns null when QRIntegrator does not recognise the activity result as a scan.
         * Otherwise it consumes qrField, clearing it even on failure. Failure and Cancelled both
         * map to Failure, and PermissionDenied maps to CameraPermissionNotGranted. Success becomes
         * Failure when no field is pending.
         */
        fun getQR(requestCode:Int,resultCode:Int,data:Intent?):QRResult? = QRIntegrator.parseActivityResult(requestCode,resultCode,data)?.let {scanResult->
            val fieldName = qrField
            qrField = null
            when (scanResult) {
                is ScanResult.Failure -> QRResult.Failure()
                is ScanResult.Cancelled -> QRResult.Failure()
                is ScanResult.Success -> fieldName?.let{QRResult.Success(QRData(it,scanResult.result))} ?: QRResult.Failure()
                is ScanResult.PermissionDenied -> QRResult.CameraPermissionNotGranted()
            }
        }

        @JvmStatic
        var layoutCreator: ILayoutCreator? = null

        /**
         * The click point projected to spatialReference wins; the row's own label point is used
         * when there is no click point or the projection gives null.
         */
        fun getLabelPoint(detectRow:DetectRow?,clickPoint:GeoPoint?,spatialReference:SpatialReference?): GeoPoint? {
            var lp: GeoPoint? = clickPoint?.castToProjection(spatialReference)
            return lp ?: detectRow?.getLabelPoint(spatialReference)
        }

        fun generateBackgroundWithShadow(view: View?,
                                         backgroundColor:Int,
                                         shadowColor:Int,
                                         elevation:Int): Drawable {
            val padding = Rect().apply {
                top = elevation
                bottom = 0
            }
            // Example: elevation 12 gives a blur of 6 (half the radius), no x offset and a y
            // offset of -4, so the shadow falls above the shape.
            val shadowRadius = elevation.toFloat()
            val shadowRadiusDx = 0f
            val shadowRadiusDy = elevation.toFloat() / 3.0f

            val shape = ShapeDrawable()
            shape.setPadding(padding)
            shape.paint.color = backgroundColor
            shape.paint.setShadowLayer(shadowRadius / 2.0f, shadowRadiusDx, -shadowRadiusDy, shadowColor)
            // Shadow layers on a Paint drawn onto shapes need software rendering on many Android
            // versions, so the view is switched to a software layer using this paint.
            view?.setLayerType(View.LAYER_TYPE_SOFTWARE, shape.paint)
            val background =  LayerDrawable(arrayOf(shape))
            // Inset the single layer from the top by the elevation, leaving room for the upward
            // shadow.
            background.setLayerInset(0, 0, elevation, 0, 0)
            return background
        }
    }
}

/**
 * Scale range of the CMF source's detect row; null when the source or its row is missing.
 */
val FeatureInfo.ISource.scaleRange: ScaleRange?
        get() = featureInfoSourceCMFSource?.cmfSourceDetectRow?.getScaleRange()
