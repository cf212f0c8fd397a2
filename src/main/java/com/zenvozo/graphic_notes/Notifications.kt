package com.zenvozo.graphic_notes

import com.zenvozo.broadcast.Notification

import java.io.Serializable

/**
 * Notifications of a graphic note being drawn: sent when the drawing starts and when it ends,
 * saved or not.
 */
class Notifications {
    class GRAPHIC_NOTES_DID_START : Notification<GraphicNote>()

    class GRAPHIC_NOTES_DID_FINISH : Notification<GRAPHIC_NOTES_DID_FINISH.Info>() {
        data class Info(val type: GraphicNote, val didCreate: Boolean) : Serializable
    }
}
