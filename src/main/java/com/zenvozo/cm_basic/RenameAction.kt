/*
 * An action with a rename icon and label that passes a non-null item to onRename, but only when
 * the handler implements Handler.
 */
package com.zenvozo.cm_basic

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.action.Action
import com.zenvozo.carrymap.controls.core.action.ActionHandler
import com.zenvozo.cm_icons.SimpleIconName

class RenameAction : Action(
    SimpleIconName.img_action_rename.action(),
    ADE.getString(R.string.action_rename)
) {

    interface Handler<Type> : ActionHandler {
        fun onRename(item: Type)
    }

    override fun onPerform(handler: ActionHandler, item: Any?) {
        if (handler is Handler<*>) {
            onRenameAny(handler, item)
        }
    }
}

/**
 * Type is erased, so this cast is not checked here; a null item never reaches onRename.
 */
@Suppress("UNCHECKED_CAST")
private fun <Type> onRenameAny(
    handler: RenameAction.Handler<Type>,
    item: Any?
) {
    if (item != null) {
        handler.onRename(item as Type)
    }
}
