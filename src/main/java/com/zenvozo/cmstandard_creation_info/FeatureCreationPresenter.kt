/*
 * Drives the feature-creation screen. It reacts to geometry edits, opens the layer list and the
 * coordinate input through the router, and turns user actions into Notifications. Two pieces of
 * state are shared across calls. The first is the drawing type remembered at view load, which is
 * reused whenever InitData is built for the layer list. The second is a weak reference to the
 * coordinate input, which the geometry callbacks update with the newest point.
 * featureCreationViewDidLoad has to run first: until it creates the coordinate input, point
 * updates are dropped. While the layer list is open, view interaction is disabled, and it is
 * re-enabled on dismissal.
 */
package com.zenvozo.cmstandard_creation_info

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_editable_layers_list.EditableLayersList
import com.zenvozo.cm_feature_info.FeatureInfoPresenter
import com.zenvozo.cm_search.ISearchView
import com.zenvozo.cmstandard_feature_info.FeatureCreationCoordinatesInput
import com.zenvozo.cmstandard_feature_info.Notifications
import java.lang.ref.WeakReference

/**
 * Serves both as the view's handler and as the output of the editable layers list that it
 * presents.
 */
internal class FeatureCreationPresenter(
        override val accessory: FeatureCreation.Accessory
): FeatureInfoPresenter<IFeatureCreationRouter, FeatureCreation.Accessory, IFeatureCreationView>(),
IFeatureCreationViewHandler, EditableLayersList.IOutput {

    /**
     * Stays null until featureCreationViewDidLoad presents the coordinate input. It is weak so
     * that the input view is not kept alive here.
     */
    private var wInputCoordsView: WeakReference<ISearchView?>? = null
    /**
     * Saved on view load so that every later layer-list opening passes the same mode.
     */
    private var drawingType = FeatureCreation.DrawingType.STRAIGHT_LINE

    private fun refreshCoordsInput(geoPoint: GeoPoint) {
        wInputCoordsView?.get()?.searchViewApplyGeoPoint(geoPoint)
    }

    /**
     * Clears focus and hides the keyboard. When lastAddedPoint is null, the coordinate input keeps
     * its current value.
     */
    override fun featureInfoInputOnGeometryChanged(geometry: Geometry?, lastAddedPoint: GeoPoint?) {
        clearFocus()
        accessory.activity?.keyboardUtils?.hide()

        if (lastAddedPoint != null) {
            wInputCoordsView?.get()?.searchViewApplyGeoPoint(lastAddedPoint)
        }

        reloadView()
    }

    /**
     * Unlike a geometry change, adding a point leaves focus and the keyboard untouched.
     */
    override fun featureInfoInputOnNewPointAdded(geoPoint: GeoPoint, geometry: Geometry?) {
        refreshCoordsInput(geoPoint)
        reloadView()
    }

    //region Layers
    override val editableLayersListOutputHelper: EditableLayersList.IHelper? get() {
        // Null when the activity does not implement EditableLayersList.IHelper.
        return accessory.featureInfoAccessoryActivity as? EditableLayersList.IHelper
    }

    /**
     * A null selection is ignored. Otherwise the row switches layer, the screen reloads, and
     * LAYER_DID_CHANGE is broadcast with an empty payload.
     */
    override fun editableLayersListOutputLayerDidSelect(layer: GPKGMapLayer?) {
        layer ?: return
        accessory.uiData.storeRow?.setEditableLayer(layer)
        reload()
        Notifications.LAYER_DID_CHANGE().send("")
    }

    override fun editableLayersListOutputDidDismiss() {
        // Undoes the disabling done when the layer list was presented.
        view?.get()?.featureCreationViewSetUserInteractionEnabled(true)
    }

    //endregion

    //region View Outputs
    override fun featureCreationViewDidLoad(state: FeatureCreation.UIState,
                                            drawingType: FeatureCreation.DrawingType) {

        // Stored before the early returns below, so the mode is kept even if loading stops there.
        this.drawingType = drawingType

        val storeRow = accessory.uiData.storeRow

        when (state) {
            // Opens the list at once, passing false where the tap handler passes true. A missing
            // row or activity returns from the whole method, which skips both reload and creation
            // of the coordinate input.
            FeatureCreation.UIState.LAYER_SELECT -> {
                storeRow ?: return
                val activity = accessory.activity ?: return
                val initData = FeatureCreation.InitData(
                        storeRow,
                        FeatureCreation.UIState.LAYER_SELECT,
                        drawingType
                )
                router?.featureCreationRouterPresentLayersList(
                        activity,
                        storeRow,
                        initData,
                        this,
                        false
                )

                view?.get()?.featureCreationViewSetUserInteractionEnabled(false)

            }
            else -> {}
        }

        // Reached for INFO, and for LAYER_SELECT after the list is presented.
        reload()

        val activity = accessory.activity ?: return
        val frameLayout = view?.get()?.featureCreationViewFrameLayout ?: return

        // Parsed points and GPS requests become notifications. When loading finishes, the input
        // shows the last point of the row's initial geometry; for a three-point line, that is the
        // third point.
        wInputCoordsView = WeakReference(router?.featureCreationRouterPresentCoordinatesInput(
                activity,
                frameLayout,
                object : FeatureCreationCoordinatesInput.IOutput {

                    override fun coordinatesInputDidParsePoint(point: GeoPoint) {
                        CMBasic.logEvent("identify_feature_create_by_coord")

                        Notifications.POINT_BY_XY_DID_SELECT().send(point)
                    }

                    override fun coordinatedInputDidSetPointByGps() {
                        CMBasic.logEvent("identify_feature_add_location_coord")

                        Notifications.ACTION_ADD_POINT_BY_GPS().send("")
                    }

                    override fun coordinatedInputDidLoad() {
                        val geometry = accessory.uiData.storeRow?.initialGeometry
                        val points = geometry?.points

                        if (!points.isNullOrEmpty()) {
                            val geoPoint = points.last()
                            wInputCoordsView?.get()?.searchViewApplyGeoPoint(geoPoint)
                        }
                    }
                }
        ))
    }

    /**
     * Focus is cleared, the screen reloaded and the keyboard hidden before the list opens.
     * Interaction stays blocked until editableLayersListOutputDidDismiss.
     */
    override fun featureCreationViewLayerDidTap() {

        val activity = accessory.activity ?: return
        val storeRow = accessory.uiData.storeRow ?: return

        clearFocus()
        reload()
        activity.keyboardUtils.hide()


        val initData = FeatureCreation.InitData(
            storeRow,
            FeatureCreation.UIState.LAYER_SELECT,
            drawingType
        )
        router?.featureCreationRouterPresentLayersList(
            activity,
            storeRow,
            initData,
            this,
            true
        )

        view?.get()?.featureCreationViewSetUserInteractionEnabled(false)
    }

    override fun featureCreationViewCancelDidTap() {
        val activity = accessory.activity ?: return
        val storeRow = accessory.uiData.storeRow ?: return

        // The saved row is disposed before the question is answered, so that happens whether or
        // not the user confirms. Whether it was null decides the flag passed to the question.
        val savedRow = storeRow.getRow()

        savedRow?.dispose()

        router?.featureInfoRouterPresentCancelQuestion(activity, savedRow == null) {
            // On confirmation the panel height is first reset to the callout header height, and
            // then the panel is hidden.
            if (it) {
                // close sketch info panel
                panelHelper?.panelLayout?.setPanelHeight(ADE.getDimensionPixelSize(R.dimen.callout_header_height))
                panelHelper?.hide()
            }
        }

    }

    /**
     * Saving happens in whichever listener handles ACTION_STOP_DRAW, which receives the row.
     * Without a row, nothing is sent.
     */
    override fun featureCreationViewSaveDidTap() {
        val storeRow = accessory.uiData.storeRow ?: return
        Notifications.ACTION_STOP_DRAW().send(Notifications.StoreRowInfo(storeRow))
    }
    //endregion
}
