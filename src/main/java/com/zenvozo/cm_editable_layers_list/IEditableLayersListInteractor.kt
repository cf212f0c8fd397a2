/*
 * Declares the data work the presenter needs: listing layers of one geometry type, validating a
 * layer name, creating a layer and checking write permission.
 */
package com.zenvozo.cm_editable_layers_list

import android.app.Activity

import com.zenvozo.ade.core.validation.validator.Result
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_basic.LegendLayerImpl

internal interface IEditableLayersListInteractor {
    //<editor-fold desc="Provider">

    fun editableLayersListInteractorGetLayers(geometryType: Geometry.Type): List<GPKGMapLayer>

    /**
     * The presenter reads isValid and message from this Result.
     */
    fun editableLayersListInteractorCheck(layerName: String): Result

    /**
     * Completes through the callback; the presenter treats a null result, or one without a
     * GPKGMapLayer, as a failure.
     */
    fun editableLayersListInteractorCreateNewLayer(layerName: String, geometryType: Geometry.Type, isTrack: Boolean, completion: (LegendLayerImpl?) -> Unit)

    fun editableLayersListInteractorHasWritePermissions(activity: Activity?): Boolean

    //</editor-fold>
}
