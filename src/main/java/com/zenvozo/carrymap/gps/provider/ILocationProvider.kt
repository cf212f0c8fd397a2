/*
 * Defines the contract a location provider offers: settings, read-only status flags and the latest
 * result, one-shot and last-known location requests, starting and stopping tracking, adding and
 * removing listeners, and a permission check that can include background access.
 */
package com.zenvozo.carrymap.gps.provider

import android.app.Activity
import androidx.fragment.app.Fragment
import com.zenvozo.carrymap.gps.ILocationResult
import com.zenvozo.carrymap.gps.IRestrictionsResultHandler
import com.zenvozo.carrymap.gps.LocationListener
import com.zenvozo.carrymap.gps.LocationResult
import com.zenvozo.carrymap.gps.Settings

interface ILocationProvider {
    /**
     * Carries only failures, passing along the exception that caused them.
     */
    interface PermissionCallback {
        fun onFailedLoaded(ex: Exception)
    }

    var settings: Settings

    val priority: Int?

    val isReady: Boolean

    val isEnableProviders: Boolean

    val isGPSEnabled: Boolean

    val isAvailableProviders: Boolean

    val result: LocationResult?

    val isTracked: Boolean

    val restrictionsResultHandler: IRestrictionsResultHandler?

    val hasAction: Boolean

    fun requestLocation()

    fun getLastKnownLocation(completion: (ILocationResult) -> Unit)

    fun startTrack(callback: PermissionCallback?): Boolean
    fun startTrack(): Boolean

    fun stopTrack(): Boolean

    fun cancelAction()

    /**
     * Activity, fragment and action are all nullable; the action takes a location result and
     * returns a Boolean.
     */
    fun start(activity: Activity?, fragment: Fragment?, action: ((ILocationResult) -> Boolean)?)

    fun onMapExtentChanged(contained: Boolean, scale: Double)

    fun addListener(listener: LocationListener)

    fun removeListener(listener: LocationListener)

    fun getPermissionsGranted(includeBackground: Boolean): Boolean
}
