/*
 * Each handler reads the panel through a weak reference, so it returns at once once the view is
 * gone, and calls the interactor only when one was set. setView and setInteractor must come before
 * the panel reports anything. Load, colour, cancel and save each branch on the note kind kept in
 * the view's state. Save ends the paint and closes the panel. It then asks the hosting activity
 * for a directory and hands the geometry and symbol to the interactor, whose result becomes the
 * didCreate flag of the finish notification.
 */
package com.zenvozo.graphic_notes

import com.zenvozo.carrymap.sdk.display.LineSymbolEx
import com.zenvozo.carrymap.sdk.display.SimpleFillSymbol
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.display.TextSymbol
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.util.SDKUtils

import java.lang.ref.WeakReference

/**
 * Runs the drawing of one graphic note: starts painting of the chosen kind once the panel is open,
 * follows colour changes, and on save turns what was painted into a feature with its own symbol
 * in the project's notes file. Symbols are sized for the reference scale of the notes layer, so a
 * note keeps the size on the map it was drawn with.
 */
class GraphicNotePresenter : IGraphicNoteViewHandler {

    /**
     * Held weakly, so the presenter does not keep the panel alive.
     */
    private var view: WeakReference<IGraphicNoteView>? = null
    private var interactor: IGraphicNoteInteractor? = null

    fun setView(view: WeakReference<IGraphicNoteView>) {
        this.view = view
    }

    fun setInteractor(interactor: IGraphicNoteInteractor) {
        this.interactor = interactor
    }

    override fun graphicNoteViewDidLoad() {
        val view = view?.get() ?: return
        val state = view.graphicNoteViewState
        // The start notification goes out before any painting begins.
        interactor?.graphicNoteInteractorPostDidStartCreateNotification(state.type)
        when (state.type) {
            GraphicNote.FREEHAND -> view.graphicNoteViewStartFreehandPaint(state.color, state.type.drawSize)
            GraphicNote.ARROW -> {
                view.graphicNoteViewSetArrowPaintStyle(state.arrowStyle)
                view.graphicNoteViewStartArrowPaint()
            }
            GraphicNote.TEXT -> view.graphicNoteViewStartTextPaint(state.color)
        }
    }

    override fun graphicNoteViewColorDidSelect(color: Int) {
        val view = view?.get() ?: return
        val state = view.graphicNoteViewState
        state.color = color
        when (state.type) {
            GraphicNote.FREEHAND -> view.graphicNoteViewSetFreehandPaintStyle(color, state.type.drawSize)
            GraphicNote.ARROW -> view.graphicNoteViewSetArrowPaintStyle(state.arrowStyle)
            GraphicNote.TEXT -> view.graphicNoteViewSetTextPaintStyle(color)
        }
    }

    override fun graphicNoteViewCancelDidTap() {
        val view = view?.get() ?: return
        val type = view.graphicNoteViewState.type
        // What was painted is ended and thrown away, so nothing of it is saved.
        endPaint(view, type)
        view.graphicNoteViewDismiss()
        interactor?.graphicNoteInteractorPostDidFinishCreateNotification(type, false)
    }

    override fun graphicNoteViewSaveDidTap() {
        val view = view?.get() ?: return
        val state = view.graphicNoteViewState
        val type = state.type
        // millimetres on the screen now -> millimetres at the layer's reference scale
        val planarScale = view.graphicNoteViewMapState?.planarScale ?: GraphicNote.referenceScale
        // Without a map state k is 1. At a planar scale of 2000 against a reference of 1000, k is
        // 2, so a 1 mm stroke is stored as 2 mm and covers the same ground at the reference scale.
        val k = planarScale / GraphicNote.referenceScale
        // Set only inside a branch whose painting returned something, so it stays null when there
        // is nothing to save.
        var symbol: Symbol? = null
        val geometry: Geometry? = when (type) {
            GraphicNote.FREEHAND -> view.graphicNoteViewEndFreehandPaint()?.also {
                symbol = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, state.color, type.drawSize * k,
                    LineSymbolEx.JoinType.ROUND).apply { capType = LineSymbolEx.CapType.ROUND }
            }
            GraphicNote.ARROW -> view.graphicNoteViewEndArrowPaint()?.also {
                val style = state.arrowStyle
                symbol = SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, style.color).apply {
                    outlineSymbol = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, style.outlineColor,
                        style.outlineWidthInMM * k, LineSymbolEx.JoinType.ROUND)
                }
            }
            // Blank text gives a null geometry, so an empty text note ends as not created.
            GraphicNote.TEXT -> view.graphicNoteViewEndTextPaint()?.takeIf { it.text.isNotBlank() }?.let {
                symbol = TextSymbol().apply {
                    text = it.text
                    // For text, drawSize is taken as pixels, turned into millimetres, then scaled
                    // by k.
                    size = SDKUtils.pxToMm(type.drawSize.toInt()) * k
                    fontDef = fontDef.apply { color = state.color }
                }
                it.geometry
            }
        }
        // The panel closes before the result is checked, so it closes even when nothing is saved.
        view.graphicNoteViewDismiss()

        // A val copy of the var, so it can be smart-cast to non-null and captured by the lambda
        // below.
        val noteSymbol = symbol
        val activity = view.graphicNoteViewActivity
        if (geometry == null || noteSymbol == null || activity == null) {
            interactor?.graphicNoteInteractorPostDidFinishCreateNotification(type, false)
            return
        }
        // The interactor is read again inside the callback; if it is null by then, no finish
        // notification is posted.
        activity.graphicNoteActivityProvideDirectory { dir ->
            val interactor = interactor ?: return@graphicNoteActivityProvideDirectory
            if (dir == null) {
                interactor.graphicNoteInteractorPostDidFinishCreateNotification(type, false)
            } else {
                interactor.graphicNoteInteractorSave(dir, type, geometry, noteSymbol) { success ->
                    interactor.graphicNoteInteractorPostDidFinishCreateNotification(type, success)
                }
            }
        }
    }

    /** Ends the painting of the kind, dropping what was painted. */
    private fun endPaint(view: IGraphicNoteView, type: GraphicNote) {
        // The returned geometry or text is ignored; only ending the paint matters here.
        when (type) {
            GraphicNote.FREEHAND -> view.graphicNoteViewEndFreehandPaint()
            GraphicNote.ARROW -> view.graphicNoteViewEndArrowPaint()
            GraphicNote.TEXT -> view.graphicNoteViewEndTextPaint()
        }
    }
}
