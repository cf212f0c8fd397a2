/*
 * Action that shows a delete icon or a given image with a localized title. When performed, it
 * passes the item to a handler implementing Handler, and any other handler is ignored.
 */
package com.zenvozo.cm_basic

import android.graphics.drawable.Drawable
import androidx.annotation.StringRes
import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.action.Action
import com.zenvozo.carrymap.controls.core.action.ActionHandler
import com.zenvozo.cm_icons.SimpleIconName

class DeleteAction : Action {
    interface Handler<Type> : ActionHandler {
        fun onDelete(item: Type)
    }

    constructor(@StringRes titleResId: Int)
            : super(SimpleIconName.img_action_delete.action(), ADE.getString(titleResId))
    constructor(image: Drawable, @StringRes titleResId: Int)
            : super(image, ADE.getString(titleResId))
    /**
     * A null item never reaches onDelete.
     */
    protected override fun onPerform(handler: ActionHandler?, item: Any?) {
        (handler as? Handler<*>)?.onDeleteAny(item)
    }
}
