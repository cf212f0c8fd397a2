/*
 * A menu action that deletes a layer from the device. When performed, it passes a LegendLayerImpl
 * item to a handler that implements the nested Handler. It ignores items or handlers of any other
 * type.
 */
package com.zenvozo.cm_menu

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.action.Action
import com.zenvozo.carrymap.controls.core.action.ActionHandler
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_icons.SimpleIconName

class DeleteLayerFromDevice : Action(
    SimpleIconName.img_action_delete.action(),
    ADE.getString(R.string.action_delete_from_device)
) {
    interface Handler : ActionHandler {
        fun onDeleteLayerFromDevice(item: LegendLayerImpl)
    }

    override fun onPerform(handler: ActionHandler, item: Any?) {
        (item as? LegendLayerImpl)?.let { legendLayer ->
            (handler as? Handler)?.onDeleteLayerFromDevice(legendLayer)
        }
    }
}
