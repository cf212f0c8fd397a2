/*
 * Lists the navigation the presenter triggers: going back, opening a layer's settings and showing
 * an error message.
 */
package com.zenvozo.cm_editable_layers_list

import android.content.Intent

import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer

internal interface IEditableLayersListRouter {
    //<editor-fold desc="Transitions">

    fun editableLayersListRouterPresentBack()

    /**
     * intentUpgrade may adjust the settings Intent before it is started.
     */
    fun editableLayersListRouterPresentSettings(layer: GPKGMapLayer, intentUpgrade: ((Intent) -> Unit)?)

    fun editableLayersListRouterPresentErrorMessage(message: String)

    //</editor-fold>
}
