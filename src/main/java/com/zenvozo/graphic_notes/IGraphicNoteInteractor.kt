package com.zenvozo.graphic_notes

import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.geometry.Geometry

import java.io.File

interface IGraphicNoteInteractor {
    fun graphicNoteInteractorPostDidStartCreateNotification(type: GraphicNote)
    fun graphicNoteInteractorPostDidFinishCreateNotification(type: GraphicNote, didCreate: Boolean)

    /** Saves the note into the notes file of the directory; completion runs on the main thread. */
    fun graphicNoteInteractorSave(dir: File, type: GraphicNote, geometry: Geometry, symbol: Symbol,
                                  completion: ((success: Boolean) -> Unit)?)
}
