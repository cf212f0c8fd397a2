/*
 * Declares broadcast notification types as nested classes, each bound to its own payload type. The
 * menu sends the removal and deletion notifications with the affected LegendLayerImpl.
 */
package com.zenvozo.cm_menu

import com.zenvozo.broadcast.Notification
import com.zenvozo.carrymap.sdk.geodatabase.geometry_storage.StorageOutput
import com.zenvozo.cm_basic.LegendLayerImpl

class Notifications {
    class GRAPHIC_NOTES_DID_SHOW : Notification<String?>() {
    }

    class TRACK_JOURNAL_DID_FINISH : Notification<StorageOutput?>() {
    }

    class MENU_DID_DELETE_LAYER : Notification<LegendLayerImpl?>() {
    }

    class MENU_DID_REMOVE_LAYER : Notification<LegendLayerImpl?>() {
    }
}
