package com.zenvozo.elitemapsdk

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.doOnLayout
import com.zenvozo.carrymap.sdk.geometry.Envelope
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.RenderListener
import com.zenvozo.carrymap.sdk.view.map.listener.StateListener
import java.lang.ref.WeakReference

/**
 * The controls of a map view. Once the map view is laid out, setup lets the subclass make its
 * controls (setupControls), lays their views over the map view by their constraints, and
 * follows the map's drawing state (updateUI). Where two shown controls overlap, the one with
 * the lower layout priority is disabled (moved out of sight), and so is a control whose
 * dependency was disabled.
 */
abstract class ControlSet<TSetupParameters> {

    sealed class State {
        class DrawingData(val coordinateSystem: SpatialReference)

        class DRAWING(val data: DrawingData) : State()

        object NOT_DRAWING : State()

        val drawingData: DrawingData?
            get() = (this as? DRAWING)?.data

        companion object {
            fun create(mapView: MapView?): State {
                val mapState = mapView?.mapState
                return if (mapView != null && mapView.isDrawLayers && mapState != null) {
                    DRAWING(DrawingData(mapState.spatialReference))
                } else {
                    NOT_DRAWING
                }
            }
        }
    }

    /** The controls by key; the set lays them out. */
    val constrainedControls: MutableMap<String, ConstrainedControl> = LinkedHashMap()

    /** Kept apart from constrainedControls: it takes no part in the overlap check. */
    val scaleBar: ScaleBarControl? = ScaleBarControl()

    var isPrepared: Boolean = false
        private set

    private var _parent: WeakReference<MapView>? = null
    private var layoutView: RelativeLayout? = null

    val parent: MapView?
        get() = _parent?.get()

    private val renderListener = object : RenderListener {
        override fun onBeginDraw(mapView: MapView) = updateUI(State.create(mapView))
        override fun onEndDraw(mapView: MapView) = updateUI(State.create(mapView))
    }

    private val stateListener = object : StateListener {
        override fun onSpatialReferenceChanged(mapView: MapView, spatialReference: SpatialReference) =
            updateUI(State.create(mapView))

        override fun onFullExtentChanged(mapView: MapView, fullExtent: Envelope) {
        }
    }

    abstract fun setupControls(parent: MapView, parameters: TSetupParameters)

    /**
     * Waits for the map view's first layout (controls are placed by its size), then makes the
     * controls and their views, calls completion, and shows the map's current state.
     */
    fun setup(parent: MapView, parameters: TSetupParameters, completion: () -> Unit) {
        _parent = WeakReference(parent)
        parent.doOnLayout {
            setupControls(parent, parameters)
            prepare(parent)
            refresh()
            completion()
            parent.addRendererListener(renderListener)
            parent.addStateListener(stateListener)
            updateUI(State.create(parent))
        }
    }

    private fun prepare(parent: MapView) {
        val layout = RelativeLayout(parent.context)
        parent.addView(layout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Measured now so the controls' weights are computed with the map view's size.
        layout.measure(
            View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.EXACTLY)
        )
        layoutView = layout
        for (control in controls()) {
            control.setupConstraints(control.prepare(parent), layout)
        }
        isPrepared = true
    }

    private fun controls(): List<ConstrainedControl> = constrainedControls.values + listOfNotNull(scaleBar)

    /** The scale bar is shown only while the map draws. */
    open fun updateUI(state: State) {
        scaleBar?.isHidden = state !is State.DRAWING
    }

    open fun refresh() {
        layout(LayoutInput.source)
    }

    /**
     * Enables the shown controls from the highest layout priority down: a control is disabled
     * when it overlaps one enabled before it, or when its shown dependency is disabled.
     */
    fun layout(input: LayoutInput) {
        val layout = layoutView ?: return
        val controls = constrainedControls.values.toList()
        val maxWeight = controls.maxOfOrNull { it._weight } ?: 0.0
        val placed = mutableListOf<ConstrainedControl>()
        for (control in controls.sortedByDescending { it.getLayoutPriority(maxWeight) }) {
            if (control.isHidden) continue
            val dependency = control.dependency
            val enabled = (dependency == null || dependency.isHidden || dependency.enabled)
                    && placed.none { it.intersects(control, input, layout) }
            control.enabled = enabled
            if (enabled) placed.add(control)
        }
    }

    open fun dispose() {
        parent?.let {
            it.removeRendererListener(renderListener)
            it.removeStateListener(stateListener)
            it.removeView(layoutView)
        }
        controls().forEach { it.dispose() }
        layoutView = null
        isPrepared = false
    }
}
