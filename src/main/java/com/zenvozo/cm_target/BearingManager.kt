/*
 * Keeps the target compass and its azimuth, distance and approaching texts in step with the map
 * position while a target is tracked. startDirectionTracking stores the target in preset, swaps in
 * a fresh transformation listener and render listener, places the marker and draws once from the
 * current map location. Map extent changes arm a single 500 ms timer that calls update, which
 * redraws only when the bearing or position moved by more than 1, posting to the main thread when
 * needed. Each finished render re-applies preset to the compass view. pause and
 * stopDirectionTracking remove the listeners and cancel the timer; stopping keeps tracking without
 * a target while the compass stays visible.
 */
package com.zenvozo.cm_target

import android.location.Location
import android.os.Looper

import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.carrymap.sdk.view.map.listener.RenderListener
import com.zenvozo.carrymap.sdk.view.map.listener.SimpleTransformationListener
import com.zenvozo.carrymap.sdk.view.map.listener.TransformationListener
import com.zenvozo.threading.MainThread

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class BearingManager(private val view: ITargetParentView) {

    /**
     * Kept so unregisterListeners removes exactly the instances that were added.
     */
    private var listeners: Pair<TransformationListener, RenderListener>? = null
    /**
     * Mutated in place and handed to setCompassView after every render, so changes to targetPoint
     * show on the next frame.
     */
    val preset = TargetPreset(null, false, false)

    fun startDirectionTracking(targetFeature: GeoPoint?) {
        preset.targetPoint = targetFeature
        // Removing first keeps repeated calls from stacking listeners or leaving an old timer
        // pending.
        unregisterListeners()
        val listener = getListener()
        val renderListener = getRenderListener()
        targetFeature?.let {
            view.targetNavigatingStart(it)
        }

        view.targetFeatureView?.targetViewAddListener(listener, renderListener)
        listeners = listener to renderListener

        targetFeature?.let {
            view.targetFeatureView?.putTargetMarker(
                MARKER_GRAPHICS_ID,
                it
            )
        }

        //Need get view to start target
        currentLocation = view.mapView?.getCurrentLocationForTarget()?.also {
            // The fix also seeds currentLocation, so later updates redraw only once it has
            // changed.
            updateTargetDirection(it)
        }
    }

    private fun updateTargetDirection(current: Location) {
        // Null without a target; otherwise the raw angle in -180..180, not the wrapped display
        // value.
        val targetInAzimuth = preset.targetPoint?.run {
            val targetPointLocation = this.toLocation()
            val calculatedAngle = getAngle(current, targetPointLocation).toFloat()
            calculatedAngle.also {
                // Negative angles are wrapped for display: -90.5 shows as "269.50", and exactly 0
                // shows as 360.00.
                val azimuth = String.format(Locale.getDefault(), "%.2f", if (it > 0) it else it + 360)
                val text = "$azimuth°"
                view.targetViewUpdate { value ->
                    value.azimuth = text

                    // Both texts come from the first running TargetLocationTask; with none they
                    // are empty.
                    value.length = LocationTasksService.controller.currentValue
                        .firstOrNull { it.task is TargetLocationTask }
                        ?.task
                        ?.let { it as? TargetLocationTask }
                        ?.destinationText ?: ""

                    value.approaching = LocationTasksService.controller.currentValue
                        .firstOrNull { it.task is TargetLocationTask }
                        ?.task
                        ?.let { it as? TargetLocationTask }
                        ?.approachingText ?: ""
                }
                view.targetFeatureView?.setTargetButton(true)
            }
        }
        view.targetFeatureView?.apply {
            setCompassView(preset)
        }

        // The compass gets the map bearing, the target angle (null without a target) and the pan
        // mode.
        view.targetFeatureView?.setTargetCompass(current.bearing, targetInAzimuth, view.panMode)
    }

    private fun getAngle(
        positionLocation: Location,
        targetPointLocation: Location
    ): Double {
        // Initial great-circle bearing in degrees, clockwise from north; a target due east on the
        // equator gives atan2(sin dLon, 0) = 90.
        val lat1 = Math.toRadians(positionLocation.latitude /*y1*/)
        val long1 = Math.toRadians(positionLocation.longitude/*x1*/)

        val lat2 = Math.toRadians(targetPointLocation.latitude/*y2*/)
        val long2 = Math.toRadians(targetPointLocation.longitude/*x2*/)

        val dLon = (long2 - long1)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return Math.toDegrees(atan2(y, x))
    }

    private var timer: Timer? = null

    private fun getListener(): TransformationListener = object : SimpleTransformationListener() {
        override fun onExtentChanged(mapView: MapView, mapState: MapState) {
            // Only one timer is pending at a time, so extent changes during its 500 ms are dropped
            // and update runs once per window.
            if (timer != null) {
                return
            }
            timer = Timer().also {
                it.schedule(object : TimerTask() {
                    override fun run() {
                        update()
                        // Clearing timer lets the next extent change arm a new one.
                        it.cancel()
                        timer = null
                    }
                }, 500)
            }
        }

        override fun onRealScaleChanged(mapView: MapView, scale: Double) {}
    }

    /**
     * Last fix drawn; written by startDirectionTracking and by update on the timer thread.
     */
    @Volatile
    private var currentLocation: Location? = null

    private fun getRenderListener(): RenderListener = object : RenderListener {
        override fun onBeginDraw(mapView: MapView?) {}
        override fun onEndDraw(mapView: MapView?) {
            // Re-applies preset after each frame so the compass follows the redrawn map.
            view.targetFeatureView?.setCompassView(preset)
        }
    }

    private fun unregisterListeners() {
        // Any exception is printed and swallowed rather than passed to the caller.
        try {
            listeners?.let {
                view.targetFeatureView?.targetViewRemoveListener(
                    it.first,
                    it.second
                )
            }
            listeners = null
            timer?.cancel()
            timer = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Only startDirectionTracking registers the listeners again; preset keeps its target.
     */
    fun pause() {
        unregisterListeners()
    }

    fun stopDirectionTracking() {
        view.targetFeatureView?.setTargetButton(false)
        view.removeTargetGraphics()
        preset.targetPoint = null
        // With the compass visible, tracking restarts with no target, so compass updates continue
        // but no marker is placed.
        if (preset.isCompassVisible) {
            startDirectionTracking(null)
        } else {
            // Otherwise the view gets a fresh preset with no target, keeping only preset.useMiles.
            view.targetFeatureView?.setCompassView(TargetPreset(null, false, preset.useMiles))
            unregisterListeners()
        }
    }

    internal fun update() {
        val newLocation = view.mapView?.getCurrentLocationForTarget() ?: return
        val storedLocation = currentLocation
        //  update only on more than 1 degree or 1 meter of difference
        if (storedLocation == null || storedLocation.isDifferent(newLocation, preset.targetPoint)) {
            currentLocation = newLocation
            // The timer calls update off the main thread, so the view update is posted there; on
            // the main thread it runs directly.
            if (Thread.currentThread().id == Looper.getMainLooper().thread.id) {
                updateTargetDirection(newLocation)
            } else {
                MainThread.getInstance().post {
                    updateTargetDirection(newLocation)
                }
            }
        }
    }

    companion object {
        const val MARKER_GRAPHICS_ID = 8585
    }
}
