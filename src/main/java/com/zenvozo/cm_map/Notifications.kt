/*
 * Groups the broadcast notification types for menu clicks, editing results and target-feature
 * deletion, and offers one helper that reports how an edit finished.
 */
package com.zenvozo.cm_map

import com.zenvozo.broadcast.Notification
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_row.StoreRow

class Notifications {

    class LINE_MENU_DID_CLICK : Notification<LineMenuItem>()

    class EDITING_DID_SUCCESS : Notification<GPKGMapLayer>()

    class EDITING_DID_CANCEL : Notification<String>()

    class ACTION_DELETE_TARGET_FEATURE : Notification<String>()

    companion object {

        fun sendFinishEditing(isUndo: Boolean, storeRow: StoreRow?, instantly: Boolean) {
            // An undo reports cancellation with an empty string payload.
            if (isUndo) EDITING_DID_CANCEL().send("", instantly)
            else {
                // Success is sent only when the row and its editable layer are non-null; otherwise
                // nothing is sent.
                storeRow?.getEditableLayer()?.run {
                    EDITING_DID_SUCCESS().send(this, instantly)
                }
            }
        }
    }

}
