/*
 * Shows a zoom button over the map: prepare keeps a weak reference to the map view and wires the
 * click to zoom. zoom multiplies the current planar scale by the factor in uiData and animates the
 * camera. Without a live map view, uiData or map state, a click does nothing.
 */
package com.zenvozo.elitemapsdk

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageButton
import com.zenvozo.carrymap.sdk.map.MapCamera
import com.zenvozo.carrymap.sdk.view.map.MapView
import java.lang.ref.WeakReference

/**
 * A zoom button: a click multiplies the map's scale by scaleFactor (below 1 zooms in, above 1
 * zooms out) about the map's center.
 */
class ZoomControl : ConstrainedControl(XConstraint.XPosition.right, YConstraint.YPosition.middle) {

    class UIData(val image: Drawable, val imageFeedback: Drawable?, val scaleFactor: Float)

    var uiData: UIData? = null
        set(value) {
            field = value
            value?.let { size = UISize(it.image.minimumWidth, it.image.minimumHeight) }
            (view as? ImageButton)?.let { applyData(it) }
        }

    private var mapView: WeakReference<MapView>? = null

    override fun prepare(parent: MapView): View {
        mapView = WeakReference(parent)
        val button = ImageButton(parent.context)
        applyData(button)
        button.setOnClickListener { zoom() }
        return button
    }

    private fun applyData(button: ImageButton) {
        val data = uiData ?: return
        button.background = buttonDrawable(data.image, data.imageFeedback)
    }

    private fun zoom() {
        val mapView = mapView?.get() ?: return
        val factor = uiData?.scaleFactor ?: return
        val mapState = mapView.mapState ?: return
        // For example, a factor of 0.5 at a planar scale of 10000 asks for 5000. Only the scale is
        // given to the camera.
        MapCamera(mapState.planarScale * factor, MapCamera.ScaleType.PLANAR).animate().transform(mapView)
    }
}
