/*
 * Assembles a feature-info screen: Builder wires a presenter to a new interactor, a router and a
 * weakly held view, then returns the presenter as the view handler. Accessory lets the presenter
 * reach the hosting InfoPanel through a weak reference for its source, activity, fragment and
 * coordinate sharing.
 */
package com.zenvozo.cmstandard_feature_info

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_feature_info.FeatureInfo
import com.zenvozo.cm_feature_info.FeatureInfoInteractor

import java.lang.ref.WeakReference

class CMFeatureInfo {



    open class Builder {

        fun createViewHandler(view: ICMFeatureInfoView, accessory: Accessory): ICMFeatureInfoViewHandler {
            val presenter = CMFeatureInfoPresenter(accessory)

            val interactor = FeatureInfoInteractor()
            val router = CMFeatureInfoRouter()

            presenter.interactor = interactor
            presenter.view = WeakReference(view)
            presenter.router = router

            return presenter
        }
    }

    class Accessory : FeatureInfo.IAccessory {

        /**
         * Must be set before use; while it is null or the panel has been collected, the source,
         * activity and fragment getters return null and sharing does nothing.
         */
        var infoPanel: WeakReference<InfoPanel>? = null

        override val featureInfoAccessorySource: FeatureInfo.ISource?
            get() = infoPanel?.get()?.infoSource

        override val featureInfoAccessoryActivity: FeatureInfo.IActivity?
            get() {
                // The host activity is returned only if it also implements FeatureInfo.IActivity;
                // otherwise the result is null.
                val activity = (infoPanel?.get()?.castActivity as BasicActivity<*>?)
                return activity as? FeatureInfo.IActivity
            }

        override fun featureInfoAccessoryShareCoordinates(coordinatesTxt: String, geoPoint: GeoPoint) {
            infoPanel?.get()?.shareCoordinates(coordinatesTxt, geoPoint)
        }

        override val featureInfoAccessoryIsSupportDeleteAttach: Boolean = true

        override val featureInfoAccessoryFragment: BasicFragment<*>?
            get() = infoPanel?.get() as BasicFragment<*>?
    }
}
