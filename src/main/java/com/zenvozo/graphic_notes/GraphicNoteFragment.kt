/*
 * Acts as the view side of a graphic-note editor laid over a MapView. Save, cancel and color taps
 * go to a handler created in onPostFindViews, and that handler drives the fragment back through
 * the IGraphicNoteView methods. graphicNoteViewPresent resets the shared state, rebuilds the color
 * picker and animates frameLayout open before calling graphicNoteViewDidLoad, and dismiss animates
 * it closed. Freehand and arrow drawing go to the map's paint manager, while a text note is edited
 * in an overlay and converted to a rotated map polygon when it ends. The view getters look their
 * views up on every access, so each may return null before the view tree exists.
 */
package com.zenvozo.graphic_notes

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Matrix
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout

import com.zenvozo.ade.core.ADE
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.carrymap.sdk.SDK
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.geometry.transform
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.map.renderer.ArrowRendererStyle
import com.zenvozo.carrymap.sdk.util.FindViewDirection
import com.zenvozo.carrymap.sdk.util.findView
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.BasicFragment
import com.zenvozo.cm_icons.ColorAction
import com.zenvozo.cm_icons.ColorDialog

import java.util.Timer
import java.util.TimerTask

@Layout(layoutName = "frg_graphic_note")
class GraphicNoteFragment : BasicFragment<BasicActivity<*>>(), IGraphicNoteView {

    /**
     * Shared with the handler through graphicNoteViewState; type and color are reset in
     * graphicNoteViewPresent, and isPresented is set by animate.
     */
    val state = GraphicNote.State()
    /**
     * Drives the delayed swap of the pan draw block; it is replaced on every focus gain and
     * cancelled in onDestroyView.
     */
    private var _timer: Timer? = null
    var frameLayout: View? = null
    var handler: IGraphicNoteViewHandler? = null
    private var graphic_note_save: View? = null
    private var graphic_note_cancel: View? = null
    /**
     * Size of the text parent, captured on the first text paint that measures nonzero and reused
     * to center later notes; 0 means not measured yet, so a zero measurement is retried next time.
     */
    var minW = 0
    var minH = 0

    val editText: EditText?
        get() {
            val textParent = textParent

            return textParent?.editText
        }

    /**
     * Searches down from the activity's decor view on every call instead of caching the result.
     */
    val textPanView: PannableViewGroup?
        get() {
            return castActivity?.window?.decorView?.findView(
                PannableViewGroup::class.java,
                FindViewDirection.DOWN)
        }

    val textParent: GraphicNoteTextParent?
        get() = castActivity?.findViewById(R.id.graphic_note_text_parent)

    val graphicNoteArea: ViewGroup?
        get() {
            // Parent of the pan view; text mode switches its height between MATCH_PARENT and 0.
            return textPanView?.parent as? ViewGroup
        }

    val coreView: MapView?
        get() = castActivity?.window?.decorView?.findView(
            MapView::class.java,
            FindViewDirection.DOWN)

    override fun onFindViews() {
        super.onFindViews()

        graphic_note_cancel = findViewById(R.id.graphic_note_cancel)
        graphic_note_save = findViewById(R.id.graphic_note_save)
    }

    override fun onPostFindViews(savedInstanceState: Bundle?) {
        super.onPostFindViews(savedInstanceState)

        // The click listeners call through handler with ?., so a tap that arrives while it is
        // still null does nothing.
        handler = GraphicNote.Builder().createViewHandler(this)
    }

    override fun onSetListeners() {
        super.onSetListeners()

        graphic_note_cancel?.setOnClickListener {
            handler?.graphicNoteViewCancelDidTap()
        }

        graphic_note_save?.setOnClickListener {
            handler?.graphicNoteViewSaveDidTap()
        }

        // Each focus gain re-arms the draw block, which gives the user a short grace period before
        // panning drops focus.
        editText?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                updateMoveBlock()
            }
        }

        // Keeps the pan view's origin in step with the text parent after its text changes its
        // position.
        textParent?.afterChangeTextBlock = { x: Float, y: Float ->
            textPanView?.setXY(x, y)
        }
    }

    /**
     * The picker opens on the current state.color, and its selections are forwarded to the
     * handler; callers must empty the layout first or pickers pile up.
     */
    private fun setupColorView() {
        val ll = object : ColorAction.Handler {
            override fun onColorSelected(color: Int) {
                handler?.graphicNoteViewColorDidSelect(color)
            }
        }
        val colorView = ColorDialog(castActivity)
            .createView(GraphicNote.colorActions, state.color, ll)

        colorView.background = null
        val layout = (findViewById(R.id.graphic_note_color_layout)) as? RelativeLayout

        layout?.addView(colorView)
    }

    private fun animate(startHeight: Int, endHeight: Int, completion: (() -> Unit)?) {
        // state.isPresented changes when the animation starts, not when it ends. Map touches are
        // turned off only when opening and are restored when either kind of animation ends.
        val present = endHeight > startHeight
        state.isPresented = present
        if (present) {
            coreView?.setEnableTouches(false)
        }
        // Example: animate(0, h) presents the panel and animate(h, 0) dismisses it, each resizing
        // frameLayout on every frame over 500 ms; equal heights count as a dismiss.
        val animator = ValueAnimator.ofInt(startHeight, endHeight)
        animator.addUpdateListener { valueAnimator ->
            val layoutParams = frameLayout?.layoutParams
            layoutParams?.height = valueAnimator.getAnimatedValue() as Int
            frameLayout?.layoutParams = layoutParams
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // Both onAnimationEnd overloads are implemented because the framework calls the
            // two-argument form on newer API levels and the one-argument form otherwise, so
            // completion runs once either way.
            override fun onAnimationEnd(animation: Animator) {
                coreView?.setEnableTouches(true)
                completion?.invoke()
            }

            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                coreView?.setEnableTouches(true)
                completion?.invoke()
            }

            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.setDuration(500)
        animator.start()
    }

    /**
     * At first, panning only moves the text parent. After 700 ms the block is swapped for one that
     * also clears focus and hides the keyboard.
     */
    private fun updateMoveBlock() {
        textPanView?.setDrawBlock { x: Float, y: Float ->
            textParent?.x = x
            textParent?.y = y
        }
        _timer?.cancel()
        _timer = Timer()
        _timer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on a background thread, so the view work is posted to the main
                // looper.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    textPanView?.setDrawBlock { x: Float, y: Float ->
                        textParent?.x = x
                        textParent?.y = y
                        editText?.clearFocus()
                        // Hides the keyboard only if clearing focus actually succeeded.
                        if (editText?.isFocused == false) {
                            castActivity?.keyboardUtils?.hide()
                        }
                    }
                }
            }
        }, 700)
    }

    override fun onDestroyView() {
        // Stops a pending task from posting view work once the views are gone.
        _timer?.cancel()
        _timer = null
        super.onDestroyView()
    }

    override val graphicNoteViewActivity: IGraphicNoteActivity?
        get() = castActivity as? IGraphicNoteActivity

    override val graphicNoteViewState: GraphicNote.State
        get() = state

    override val graphicNoteViewMapState: MapState?
        get() = coreView?.let { it.getMapState() }

    override fun graphicNoteViewPresent(type: GraphicNote) {
        when (type) {
            GraphicNote.FREEHAND -> castActivity.logEvent("create_note_pen")
            GraphicNote.ARROW -> castActivity.logEvent("create_note_arrow")
            GraphicNote.TEXT -> castActivity.logEvent("create_note_text")
            else -> {}
        }

        state.type = type
        // Reset before the picker is rebuilt below, so the new picker starts on the start color.
        state.color = GraphicNote.startColor // RESET
        val rl = findViewById(R.id.graphic_note_color_layout) as? RelativeLayout
        rl?.removeAllViews()
        setupColorView()

        // The handler is told the view loaded only after the open animation ends.
        animate(0, ADE.getDimensionPixelSize(R.dimen.graphic_note_height)) {
            handler?.graphicNoteViewDidLoad()
        }
    }

    override fun graphicNoteViewDismiss() {
        animate(ADE.getDimensionPixelSize(R.dimen.graphic_note_height), 0, null)
    }

    override fun graphicNoteViewStartFreehandPaint(color: Int, widthInMM: Double) {
        coreView?.let { it.getPaintManager() }?.freehandStart(color, widthInMM, false, 0)
    }

    override fun graphicNoteViewStartArrowPaint() {
        coreView?.let { it.getPaintManager() }?.arrowStart()
    }

    /**
     * Expands the overlay to full height, clears the previous text, centers the text parent above
     * the panel and blocks map touches so gestures reach the overlay.
     */
    override fun graphicNoteViewStartTextPaint(color: Int) {
        graphicNoteArea?.getLayoutParams()?.height = ViewGroup.LayoutParams.MATCH_PARENT
        graphicNoteArea?.setLayoutParams(graphicNoteArea?.getLayoutParams())
        textParent?.clear()
        if (minW == 0) {
            minW = textParent?.measuredWidth ?: 0
        }
        if (minH == 0) {
            minH = textParent?.measuredHeight ?: 0
        }
        editText?.setTextColor(color)
        editText?.requestFocus()
        castActivity?.keyboardUtils?.show()

        // Integer math, e.g. screen 1080x1920, minW 400, minH 200, panel 300: x = (1080-400)/2 =
        // 340, y = (1920-200-300)/2 = 710.
        val x = (SDK.getScreenWidth() - minW) / 2
        val rh = ADE.getDimensionPixelSize(R.dimen.graphic_note_height) // Graphic note panel
        val y = (SDK.getScreenHeight() - minH - rh) / 2
        textParent?.x = x.toFloat()
        textParent?.y = y.toFloat()
        // Resets any rotation left from the previous note so the pan view and text parent start
        // aligned.
        textParent?.clearRotation()
        textPanView?.setXY(x.toFloat(), y.toFloat())
        coreView?.setEnableTouches(false)
    }

    override fun graphicNoteViewEndFreehandPaint(): Geometry? {
        return coreView?.let { it.getPaintManager() }?.freehandEnd()
    }

    override fun graphicNoteViewEndArrowPaint(): Geometry? {
        return coreView?.let { it.getPaintManager() }?.arrowEnd()
    }

    override fun graphicNoteViewEndTextPaint(): IGraphicNoteView.TextResult? {
        val coreView = coreView ?: return null
        val mapState = coreView.getMapState() ?: return null
        val textParent = textParent ?: return null
        // Falls back to an empty string when the edit text is missing.
        val text = editText?.text ?: ""

        // Collapses the overlay and gives touches back to the map before the geometry is built.
        graphicNoteArea?.getLayoutParams()?.height = 0
        graphicNoteArea?.setLayoutParams(graphicNoteArea?.getLayoutParams())
        coreView.setEnableTouches(true)

        // Corners of the unrotated text box in screen pixels, taken clockwise on screen from the
        // top-left and converted to map coordinates.
        val lx = textParent.x
        val ly = textParent.y
        val width = textParent.measuredWidth
        val height = textParent.measuredHeight
        val p1 = mapState.deviceToMap(PointF(lx, ly))
        val p2 = mapState.deviceToMap(PointF(lx + width, ly))
        val p3 = mapState.deviceToMap(PointF(lx + width, ly + height))
        val p4 = mapState.deviceToMap(PointF(lx, ly + height))
        val polygon = Geometry(Geometry.Type.POLYGON, true, false, mapState.spatialReference)

        polygon.addPoint(p1)
        polygon.addPoint(p2)
        polygon.addPoint(p3)
        polygon.addPoint(p4)
        polygon.close()

        val rotation = textParent.rotation
        val m = Matrix()
        // Rotates about the extent's center: move the center to the origin, rotate by the view's
        // rotation in degrees, then move it back.
        val c = polygon.getExtent().getCenter()
        m.preTranslate(-c.x.toFloat(), -c.y.toFloat())
        m.postRotate(rotation)
        m.postTranslate(c.x.toFloat(), c.y.toFloat())

        val rotatedPolygon = m.transform(polygon)

        // The rotation is returned alongside the polygon so the caller has both the box and the
        // angle.
        return IGraphicNoteView.TextResult(text.toString(), rotatedPolygon, rotation)
    }

    override fun graphicNoteViewSetFreehandPaintStyle(color: Int, widthInMM: Double) {
        coreView?.let { it.getPaintManager() }?.freehandSetStyle(color, widthInMM, 0)
    }

    override fun graphicNoteViewSetArrowPaintStyle(style: ArrowRendererStyle) {
        coreView?.let { it.getPaintManager() }?.arrowSetStyle(style)
    }

    /**
     * Only recolors the text; position and rotation stay as they are.
     */
    override fun graphicNoteViewSetTextPaintStyle(color: Int) {
        editText?.setTextColor(color)
    }

}
