/*
 * Drives the feature info panel. It keeps a coordinates input in step with the geometry being
 * drawn, sends drawing notifications, and turns menu clicks into edit, delete, share, create and
 * navigation actions. When the panel has no info source, menu clicks go back to the base
 * presenter. The Edit action opens the coordinates input through the router and keeps only a weak
 * reference to it, so later refreshes do nothing once that view is gone. getEditingMarkPoint gives
 * the point the input shows when it first loads.
 */
package com.zenvozo.cmstandard_feature_info

import android.content.pm.PackageManager
import android.widget.Toast
import com.zenvozo.ade.core.ADE
import com.zenvozo.broadcast.OptionalInfo
import com.zenvozo.carrymap.controls.ui.panel.delayState
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_attachments.AttachmentsStorageProvider
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.FeatureInfoPresenter
import com.zenvozo.cm_feature_info.MenuItem
import com.zenvozo.cm_search.ISearchView
import com.zenvozo.cmstandard_settings.SettingsManager
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.lang.ref.WeakReference

/**
 * `CMFeatureInfoPresenter` class provides to create and setup business logic of
 * `CMFeatureInfoPresenter` entity.
 *
 * @property accessory An accessory object.
 * @constructor Sets included properties.
 */
class CMFeatureInfoPresenter(
    override val accessory: CMFeatureInfo.Accessory
) : FeatureInfoPresenter<ICMFeatureInfoRouter, CMFeatureInfo.Accessory, ICMFeatureInfoView>(),
    ICMFeatureInfoViewHandler {

    /** `WeakReference` property stores weak reference at `ISearchView` object.*/
    private var wInputCoordsView: WeakReference<ISearchView>? = null

    /**
     * Refreshes `wInputCoordsView` view.
     * @param geoPoint Geo point.
     */
    internal fun refreshCoordsInput(geoPoint: GeoPoint) {
        // Does nothing until the Edit action has opened the input, or after its view has been
        // collected.
        wInputCoordsView?.get()?.searchViewApplyGeoPoint(geoPoint)
    }

    override fun featureInfoInputOnGeometryChanged(
        geometry: Geometry?,
        lastAddedPoint: GeoPoint?
    ) {
        // Focus and the keyboard are dropped before the reload. The coordinates input is updated
        // only when a point was added; a null lastAddedPoint only reloads the view.
        this.clearFocus()
        accessory.activity?.keyboardUtils?.hide()
        lastAddedPoint?.let {
            refreshCoordsInput(it)
        }
        this.reloadView()
    }

    /**
     * Unlike a geometry change, adding a point leaves focus and the keyboard as they are.
     */
    override fun featureInfoInputOnNewPointAdded(geoPoint: GeoPoint, geometry: Geometry?) {
        this.refreshCoordsInput(geoPoint)
        this.reloadView()
    }

    override fun cmFeatureInfoViewDidLoad() {
        this.reload()
        // Initial coordinates come from the accessory source, in the main wkid read from
        // SettingsManager. If the panel or its context is gone, the return leaves the whole method
        // and the view gets nothing. A missing source passes null to the view.
        this.view?.get()?.let { view ->
            val coordinates = accessory.featureInfoAccessorySource?.let { source ->
                val context = accessory.infoPanel?.get()?.context ?: return
                source.featureInfoSourceGetInitialCoordinates(
                    SettingsManager(context).mainWkid
                )
            }
            view.featureInfoViewSetCoordinates(coordinates)
        }
    }

    override fun cmFeatureInfoViewCancelDidTap() {
        val activity = accessory.activity ?: return
        // The panel height goes back to the callout header height and the panel hides only when
        // the user confirms. A negative answer leaves the panel as it is.
        this.router?.featureInfoRouterPresentCancelQuestion(activity, false) { routerResult ->
            if (routerResult) {
                this.panelHelper?.panelLayout?.setPanelHeight(
                    ADE.getDimensionPixelSize(R.dimen.callout_header_height)
                )
                this.panelHelper?.hide()
            }
        }
    }

    override fun cmFeatureInfoViewSaveDidTap() {
        // Saving sends ACTION_STOP_DRAW with the edited store row, the same row that Edit passed
        // to ACTION_START_DRAW. Nothing is sent if the panel, its source or the store row is
        // missing.
        val storeRow =
            accessory.infoPanel?.get()?.infoSource?.model?.storeRow ?: return
        Notifications.ACTION_STOP_DRAW().send(
            Notifications.StoreRowInfo(storeRow)
        )
    }

    override fun featureInfoViewMenuItemDidClick(item: MenuItem) {
        val activity = accessory.activity ?: return
        val infoSource = accessory.infoPanel?.get()?.infoSource
        // Without an info source there is no model to act on, so every item is handled by the base
        // presenter.
        if (infoSource == null) {
            super.featureInfoViewMenuItemDidClick(item)

        } else {
            val model = infoSource.model
            when (item) {
                MenuItem.Edit -> {
                    val storeRow = model.storeRow ?: return

                    // The z of the first point of the detected geometry is applied to the store
                    // row before editing. It is null when the detected row has no geometry or no
                    // points.
                    val z = model.detectRow?.geometry?.points?.firstOrNull()?.z
                    storeRow.applyZ(z, true)

                    //Clears attachment instance.
                    AttachmentsStorageProvider().clearStorage()


                    // The model leaves read-only mode before the reload, so the reloaded view
                    // shows the editable state.
                    model.isReadOnly = false
                    this.reload()
                    this.router?.featureInfoRouterPresentToast(
                        activity, activity.getString(R.string.action_edit_geometry)
                    )

                    //Shows bottom panel with creation geometry.
                    val peakHeight =
                        ADE.getDimensionPixelSize(R.dimen.frg_map_bottom_menu_size) +
                                ADE.getDimensionPixelSize(R.dimen.callout_header_height_creation_geo_params)
                    // The collapsed height is the bottom menu size plus the creation header
                    // height. The panel is anchored 500 ms later, and only then is fling hiding
                    // turned off.
                    this.panelHelper?.panelLayout?.setPanelHeight(peakHeight)
                    this.panelHelper?.delayState(
                        SlidingUpPanelLayout.PanelState.ANCHORED, delay = 500
                    ) { //Completion block.

                        //Disables hiding the bottom panel by fling.
                        this.panelHelper?.hideWithFling = false
                        true
                    }

                    Notifications.ACTION_START_DRAW().send(
                        Notifications.StoreRowInfo(storeRow)
                    )

                    // One analytics event is logged per geometry kind. Other types log nothing.
                    when (storeRow.geometryType) {
                        Geometry.Type.POINT, Geometry.Type.MULTIPOINT -> {
                            CMBasic.logEvent("edit_pushpin")
                        }
                        Geometry.Type.POLYLINE -> {
                            CMBasic.logEvent("edit_line")
                        }
                        Geometry.Type.POLYGON -> {
                            CMBasic.logEvent("edit_polygon")
                        }
                        else -> {
                        }
                    }

                    //Hides coordinates view.
                    this.view?.get()?.featureInfoViewHideCoordinatesView()

                    //Shows coordinates input.
                    this.view?.get()?.cmFeatureInfoViewCoordsInputFrameLayout?.let { frame ->
                        wInputCoordsView = WeakReference(
                            this.router?.featureCreationRouterPresentCoordinatesInput(
                                activity, frame,
                                object : FeatureCreationCoordinatesInput.IOutput {

                                    // Typed coordinates are broadcast as a selected point, not
                                    // written to the store row here.
                                    override fun coordinatesInputDidParsePoint(point: GeoPoint) {
                                        Notifications.POINT_BY_XY_DID_SELECT().send(
                                            point
                                        )
                                    }

                                    override fun coordinatedInputDidSetPointByGps() {
                                        Notifications.ACTION_ADD_POINT_BY_GPS().send("")
                                    }

                                    // When it loads, the input shows the last editing point of the
                                    // store row geometry. It shows nothing when the geometry is
                                    // null or empty.
                                    override fun coordinatedInputDidLoad() {
                                        storeRow.geometry?.let {
                                            it.getEditingMarkPoint()?.let { gp ->
                                                this@CMFeatureInfoPresenter.refreshCoordsInput(
                                                    gp
                                                )
                                            }
                                        }
                                    }
                                })
                        )
                    }
                }
                // The event is logged before the checks, so it is recorded even when there is no
                // store row or feature reference.
                MenuItem.Delete -> {
                    CMBasic.logEvent("identify_feature_delete")
                    val storeRow = model.storeRow ?: return
                    val featureRef = storeRow.getFeatureRef() ?: return
                    this.router?.cmFeatureInfoRouterPresentDeleteQuestion(
                        activity
                    ) { routerResult ->
                        if (routerResult) {

                            //Removes feature from data base.
                            featureRef.layer.featureClass.delete(featureRef.oid)

                            // The row is first deleted from its feature class by oid, then the
                            // panel removes the feature. A cancel leaves both untouched.
                            accessory.infoPanel?.get()?.deleteFeature()

                        }
                    }
                }

                MenuItem.Share -> {
                    CMBasic.logEvent("identify_feature_click_share")
                    // Sharing uses the detected row, not the store row, and does nothing when
                    // there is none.
                    model.detectRow?.let {
                        accessory.infoPanel?.get()?.onShareFeature(it)
                    }
                }
                MenuItem.CreateHere -> {
                    accessory.infoPanel?.get()?.addFeatureHere()
                }
                MenuItem.ShowAll -> {
                    accessory.infoPanel?.get()?.onShowObjects()
                }
                MenuItem.ClearGeometry -> {
                    Notifications.ACTION_CLEAR_GEOMETRY().send("")
                }
                MenuItem.GeoNavigate -> {
                    // An edited store row takes priority over the detected row. If neither exists,
                    // nothing happens.
                    val row = model.storeRow ?: model.detectRow
                    row ?: return
                    // A missing compass only shows a toast. The target is still added below.
                    if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
                        Toast.makeText(
                            activity, R.string.msg_no_available_inner_compass_for_target,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    val mapState = accessory.mapView?.mapState ?: return
                    val clickPoint = accessory.infoPanel?.get()?.clickPoint
                    // The label point is built from the row, the tapped point (which may be null)
                    // and the map's spatial reference, then sent as the navigation target.
                    val previewPoint = FeatureInfo.getLabelPoint(
                        row, clickPoint, mapState.spatialReference
                    )
                    Notifications.ACTION_ADD_TARGET_FEATURE().send(
                        OptionalInfo(
                            previewPoint
                        )
                    )
                }
                else -> {
                    super.featureInfoViewMenuItemDidClick(item)
                }
            }
        }
    }
}

/** Gets last editing point of the geometry.*/
fun Geometry.getEditingMarkPoint(): GeoPoint? {
    // For polylines and polygons with several parts, only part 0 is used. For example, in a
    // two-part polyline the result is the last point of the first part, not of the whole geometry.
    // A polygon is cloned before it is opened, so the receiver stays unchanged.
    return when (this.type) {
        Geometry.Type.EMPTY -> null
        Geometry.Type.POINT, Geometry.Type.MULTIPOINT -> {
            this.points?.lastOrNull()
        }
        Geometry.Type.POLYLINE -> {
            val geometry = if (this.partCount > 1) {
                this.getPart(0)
            } else {
                this
            }
            geometry.points?.lastOrNull()
        }
        Geometry.Type.POLYGON -> {
            val geometry = this.clone().apply { this.open() }.let { part ->
                if (part.partCount > 1)
                    part.getPart(0) else part
            }
            geometry.points.lastOrNull()
        }
    }
}
