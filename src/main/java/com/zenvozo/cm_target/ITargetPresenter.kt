/*
 * Presenter for the target feature. It gets lifecycle calls with an activity or context and the
 * map view, receives track state and geometry changes, and adds a target feature at a GeoPoint or
 * deletes it. ScreenMode lists the host's two layouts.
 */
package com.zenvozo.cm_target

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.carrymap.sdk.view.map.MapView

interface ITargetPresenter {
    fun onTrackStateDidChange(trackIsRunning: Boolean)
    fun onTrackGeometryDidUpdate(geometry: Geometry?)
    fun isTargetStarted(): Boolean
    fun getScreenMode(): ScreenMode
    fun resume()
    fun pause()
    fun onStart(activity: AppCompatActivity, mapView: MapView)
    /**
     * mapView is nullable here but not in onStart.
     */
    fun onStop(context: Context, mapView: MapView?)
    fun onModeSwitcherDidClick()
    fun addTargetFeature(activity: AppCompatActivity, location: GeoPoint, mapView: MapView)
    fun deleteTargetFeature(context: Context)

    enum class ScreenMode {
        STANDART_MODE,
        FULL_MODE
    }
}
