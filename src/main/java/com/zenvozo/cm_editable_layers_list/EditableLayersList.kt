/*
 * Builds the editable-layers list screen and wires its parts together. Builder.createView copies
 * the builder's settings into a new fragment's Accessory and returns that fragment as the view.
 * createViewHandler then builds a presenter, interactor and router around a view and an Accessory,
 * and returns the presenter as the view handler. The interactor's layers repository comes from the
 * accessory's output, so that output must be set before createViewHandler runs. The output, view,
 * fragment and repository are all held through WeakReference, so this wiring does not keep them
 * alive.
 */
package com.zenvozo.cm_editable_layers_list

import android.content.Intent
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.ILegendLayersRepository
import com.zenvozo.cm_basic.LegendLayerImpl
import java.lang.ref.WeakReference

enum class EditableLayersList {
    DEFAULT,
    TRACK;

    interface IOutput {

        fun editableLayersListOutputDidDismiss()

        fun editableLayersListOutputLayerDidSelect(layer: GPKGMapLayer?)

        val editableLayersListOutputHelper: IHelper?
    }

    interface IHelper {

        fun editableLayersListHelperAddCreateNewResult(
            layer: LegendLayerImpl,
            completion: () -> Unit,
        )

        val editableLayersListHelperLayersRepo: ILegendLayersRepository?

    }

    class Accessory {
        /**
         * Because this is held weakly, get() can return null once the output is collected, so
         * callers reach it with ?. chains.
         */
        var output: WeakReference<IOutput>? = null

        var intentUpgrade: ((Intent) -> Unit)? = null

        var geometryType = Geometry.Type.POINT

        var currentLayer: GPKGMapLayer? = null

        var type = DEFAULT

        val uiData = EditableLayersListEntity.UIData()

    }

    class Builder {

        var intentUpgrade: ((Intent) -> Unit)? = null

        var geometryType = Geometry.Type.POINT

        var currentLayer: GPKGMapLayer? = null

        var type = DEFAULT

        /**
         * Each call makes a fresh fragment, and every Builder setting is copied into it at the
         * moment of the call. A null output leaves accessory.output null instead of wrapping null.
         */
        fun createView(output: IOutput?): IEditableLayersListView {
            val fragment = EditableLayersListFragment()

            if (output != null) {
                fragment.accessory.output = WeakReference(output)
            }

            fragment.accessory.intentUpgrade = intentUpgrade

            fragment.accessory.geometryType = geometryType

            fragment.accessory.currentLayer = currentLayer

            fragment.accessory.type = type

            return fragment
        }

        fun createViewHandler(
            view: IEditableLayersListView,
            accessory: Accessory,
        ): IEditableLayersListViewHandler {

            // The presenter is the object returned, so it is what the view talks to. It holds the
            // interactor, the router and a weak reference to the view.
            val presenter = EditableLayersListPresenter(accessory)

            val interactor = EditableLayersListInteractor()

            val router = EditableLayersListRouter()

            // The repository is read once, here, through output, then helper, then repo. If any
            // link is null or the output has been collected, the interactor's repository is null.
            interactor.legendLayersRepository =
                accessory.output?.get()?.editableLayersListOutputHelper?.editableLayersListHelperLayersRepo?.let { WeakReference(it) }

            // The router reaches the fragment only through the view, and holds it weakly.
            router.fragment = WeakReference(view.editableLayersListFragment)

            presenter.interactor = interactor
            presenter.router = router
            presenter.view = WeakReference(view)

            return presenter

        }

    }

    class CatalogFlow(
        val geometryType: Geometry.Type,
        val intentUpgrade: ((Intent) -> Unit)?,
    ) : CMBasic.AppFlow {

        companion object {

            const val KEY_INTENT_IS_NEED_DRAW_FEATURE = "CatalogFlow.key_intent_is_need_draw_feature"

        }

    }

}
