package com.zenvozo.graphic_notes

/**
 * What the graphic note panel reports: opened, cancel or save tapped, a colour chosen.
 */
interface IGraphicNoteViewHandler {
    fun graphicNoteViewDidLoad()
    fun graphicNoteViewCancelDidTap()
    fun graphicNoteViewSaveDidTap()
    fun graphicNoteViewColorDidSelect(color: Int)
}
