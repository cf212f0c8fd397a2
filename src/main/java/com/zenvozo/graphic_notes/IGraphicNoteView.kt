package com.zenvozo.graphic_notes

import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.renderer.ArrowRendererStyle

/**
 * The panel on which a graphic note is drawn: it paints freehand lines, arrows and text on the
 * map and gives back what was drawn.
 */
interface IGraphicNoteView {
    val graphicNoteViewActivity: IGraphicNoteActivity?
    val graphicNoteViewState: GraphicNote.State
    val graphicNoteViewMapState: MapState?

    fun graphicNoteViewPresent(type: GraphicNote)
    fun graphicNoteViewDismiss()

    fun graphicNoteViewStartFreehandPaint(color: Int, widthInMM: Double)
    fun graphicNoteViewStartArrowPaint()
    fun graphicNoteViewStartTextPaint(color: Int)

    fun graphicNoteViewEndFreehandPaint(): Geometry?
    fun graphicNoteViewEndArrowPaint(): Geometry?
    fun graphicNoteViewEndTextPaint(): TextResult?

    fun graphicNoteViewSetFreehandPaintStyle(color: Int, widthInMM: Double)
    fun graphicNoteViewSetArrowPaintStyle(style: ArrowRendererStyle)
    fun graphicNoteViewSetTextPaintStyle(color: Int)

    /** The typed text, the box it covers on the map (turned by rotation degrees) and that rotation. */
    data class TextResult(val text: String, val geometry: Geometry, val rotation: Float)
}
