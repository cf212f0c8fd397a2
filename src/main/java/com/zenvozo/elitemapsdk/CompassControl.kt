/*
 * Shows a compass button over the map that turns with the map's rotation. prepare keeps a weak
 * reference to the map view, sets the starting angle and registers a transformation listener that
 * turns the view again on each extent change. A click animates the camera back, and dispose must
 * run to unregister that listener from the map view.
 */
package com.zenvozo.elitemapsdk

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageButton
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleTransformationListener
import java.lang.ref.WeakReference

/**
 * The map's compass: its image (north up) turns with the map, and a click, while enabled, turns
 * the map back to north up.
 */
class CompassControl : ConstrainedControl(XConstraint.XPosition.left, YConstraint.YPosition.top) {

    class UIData(val image: Drawable, val isEnabled: Boolean)

    var uiData: UIData? = null
        set(value) {
            field = value
            value?.let { size = UISize(it.image.minimumWidth, it.image.minimumHeight) }
            (view as? ImageButton)?.let { applyData(it) }
        }

    /**
     * Weak so the control does not keep the map view alive; once it is cleared, clicks do nothing.
     */
    private var mapView: WeakReference<MapView>? = null

    private val transformationListener = object : SimpleTransformationListener() {
        override fun onExtentChanged(mapView: MapView, mapState: MapState) {
            // Negated so the image turns against the map: a map rotation of 30 gives a view
            // rotation of -30.
            view?.rotation = -mapState.rotation.toFloat()
        }
    }

    override fun prepare(parent: MapView): View {
        mapView = WeakReference(parent)
        val button = ImageButton(parent.context)
        applyData(button)
        // Set here because the listener only reacts to later extent changes; with no map state yet
        // the compass starts at 0.
        button.rotation = -(parent.mapState?.rotation ?: 0.0).toFloat()
        button.setOnClickListener { toNorth() }
        parent.addTransformationListener(transformationListener)
        return button
    }

    private fun applyData(button: ImageButton) {
        val data = uiData ?: return
        button.background = data.image
        // A disabled ImageButton ignores clicks, so toNorth is never reached.
        button.isEnabled = data.isEnabled
    }

    private fun toNorth() {
        val mapView = mapView?.get() ?: return
        val mapState = mapView.mapState ?: return
        // Keeps the current position and planar scale and passes 0.0 as the last value, so only
        // the turn changes.
        MapCamera(mapState.position, mapState.planarScale, MapCamera.ScaleType.PLANAR, 0.0).animate().transform(mapView)
    }

    override fun dispose() {
        mapView?.get()?.removeTransformationListener(transformationListener)
    }
}
