/*
 * Sets up a feature-creation screen and the data it needs. Builder wires a presenter to an
 * interactor, a router and a weakly held view. Accessory and UIData reach the hosting info panel
 * through a weak reference, so the panel-backed values are null once that panel is unset or
 * collected. InitData carries the row, the UI state and the drawing method between screens through
 * the Application object store. save puts it under a fixed key, and extract reads it once and
 * removes it.
 */
package com.zenvozo.cmstandard_creation_info

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.Application
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.FeatureInfoInteractor
import com.zenvozo.cm_row.StoreRow
import com.zenvozo.cmstandard_feature_info.InfoPanel
import java.lang.ref.WeakReference

class FeatureCreation {

    enum class UIState {
        INFO,
        LAYER_SELECT
    }

    enum class DrawingType {
        STRAIGHT_LINE,
        FREEHAND
    }

    open class Builder {
        /**
         * Returns the presenter as the handler. The view is held in a WeakReference so that the
         * presenter does not keep it alive.
         */
        fun createViewHandler(view: IFeatureCreationView,
                              accessory: Accessory): IFeatureCreationViewHandler {
            val presenter = FeatureCreationPresenter(accessory)
            val interactor = FeatureInfoInteractor()
            val router = FeatureCreationRouter()
            presenter.interactor = interactor
            presenter.view = WeakReference(view)
            presenter.router = router
            return presenter
        }
    }

    /**
     * Answers the feature-info module's queries by delegating to the info panel in uiData. Sharing
     * does nothing while no panel is reachable.
     */
    class Accessory: FeatureInfo.IAccessory {

        val uiData = UIData()

        override val featureInfoAccessoryActivity: FeatureInfo.IActivity? get() {
            // Yields null when the panel's activity is not a FeatureInfo.IActivity.
            return uiData.infoPanel?.get()?.castActivity as? FeatureInfo.IActivity
        }

        override val featureInfoAccessoryFragment: BasicFragment<*>? get() {
            return uiData.infoPanel?.get()
        }

        override val featureInfoAccessorySource: FeatureInfo.ISource? get() {
            return uiData.infoPanel?.get()?.infoSource
        }

        override fun featureInfoAccessoryShareCoordinates(coordinatesTxt: String, geoPoint: GeoPoint) {
            uiData.infoPanel?.get()?.shareCoordinates(coordinatesTxt, geoPoint)
        }

        /**
         * Reported as true unconditionally, whatever the panel or row.
         */
        override val featureInfoAccessoryIsSupportDeleteAttach: Boolean get() {
            return true
        }
    }

    class UIData {

        var infoPanel: WeakReference<InfoPanel>? = null
        /**
         * Recomputed on every read from the panel's detected row. It is null when that row is not
         * a StoreRow.
         */
        val storeRow: StoreRow?
            get() = infoPanel?.get()?.detectRow as? StoreRow
    }

    /**
     * method falls back to STRAIGHT_LINE when the caller omits it.
     */
    class InitData(
            val storeRow: StoreRow,
            val state: UIState,
            val method: DrawingType = DrawingType.STRAIGHT_LINE
    ) {

        /**
         * Rebuilt on every read through getLegendLayerImpl. That call also re-emits the layer's
         * title and description.
         */
        val legendLayerImpl: LegendLayerImpl?
            get() = storeRow.getLegendLayerImpl()

        companion object {

            private const val KEY = "FeatureCreation.IntentData.KEY"

            // getObject is followed by removeObject, so the data can be taken only once and a
            // second call returns null. It is also null when the context is not an Application or
            // the stored object is of another type.
            fun extract(): InitData? {
                val application: Application = ADE.getContext() as? Application ?: return null
                val data = application.getObject(KEY, false) as? InitData
                application.removeObject(KEY)
                return data
            }
        }

        /**
         * Overwrites any earlier InitData under the same key. It does nothing when the context is
         * not an Application.
         */
        fun save() {
            (ADE.getContext() as? Application)?.putObject(KEY, this)
        }
    }
}
