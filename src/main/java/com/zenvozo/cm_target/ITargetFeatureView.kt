/*
 * View operations for the target feature: adding and removing map listeners, setting the target
 * point and marker, turning the compass with an optional distance and a pan mode, and showing or
 * hiding the target and add-feature buttons.
 */
package com.zenvozo.cm_target

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.view.map.listener.RenderListener
import com.zenvozo.carrymap.sdk.view.map.listener.TransformationListener

interface ITargetFeatureView {
    fun targetViewAddListener(transformationListener: TransformationListener, renderListener: RenderListener)
    fun targetViewRemoveListener(transformationListener: TransformationListener, renderListener: RenderListener)
    fun setTargetPoint(point: GeoPoint?)
    fun setTargetCompass(angle: Float, viewDistance: Float?, panMode: PanMode)
    fun putTargetMarker(opacity: Int, target: GeoPoint)
    fun setCompassView(targetPreset: TargetPreset)
    fun setTargetButton(visible: Boolean)
    fun setAddFeature(visible: Boolean)
}
