/*
 * Checks and requests the runtime permissions location tasks need, with each check gated on the
 * SDK level. FOREGROUND_SERVICE counts as granted below Android P, and notifications count as
 * enabled below Android 13. requestLocationTasksPermissions asks the permission builder for the
 * missing permissions and requests them only when the list is non-empty.
 */
@file:JvmName("LocationTasksPermissionKt")

package com.zenvozo.carrymap.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Location permission is not part of this set; only the service and notification groups appear.
 */
fun Context.getEnabledLocationTasksPermissions(): Set<LocationTasksPermission> {
    val result: MutableSet<LocationTasksPermission> = HashSet()
    if (isForegroundServiceEnabled()) {
        result.add(LocationTasksPermission.SERVICE_PERMISSION)
    }

    if (isNotificationsEnabled()) {
        result.add(LocationTasksPermission.NOTIFICATIONS_PERMISSION)
    }
    return result
}

fun Context.isForegroundServiceEnabled(): Boolean {

    return if (VERSION.SDK_INT >= VERSION_CODES.P) {
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.FOREGROUND_SERVICE
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        // Below P there is no runtime check, so the permission counts as granted.
        true
    }
}

fun Context.isLocationEnabled(): Boolean {
    return ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
}

fun Context.isNotificationsEnabled(): Boolean {
    if (VERSION.SDK_INT < VERSION_CODES.TIRAMISU) {
        return true
    }

    return NotificationManagerCompat.from(this)
        .areNotificationsEnabled()
}

/**
 * Example on SDK 33 with location and foreground service granted, notifications off and
 * withNotifications true: the result is only POST_NOTIFICATIONS.
 */
fun Context.locationTasksPermissionsToRequest(withNotifications: Boolean): Array<String> {
    if (VERSION.SDK_INT >= VERSION_CODES.P) {
        val result = ArrayList<String>()
        if (!isLocationEnabled()) {
            result.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (!isForegroundServiceEnabled()) {
            result.add(Manifest.permission.FOREGROUND_SERVICE)
        }

        if (withNotifications
            && !isNotificationsEnabled()
            && VERSION.SDK_INT >= VERSION_CODES.TIRAMISU
        ) {
            result.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return result.toTypedArray()
    }

    // Below P fine location is returned whether or not it is already granted.
    return arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
    )
}

fun Activity.requestLocationTasksPermissions(
    code: Int,
    withNotifications: Boolean
) {
    val permissions = locationTasksPermissionsToRequest(withNotifications)
    // With nothing missing no request is made, so no permission result callback arrives for code.
    if (permissions.isEmpty()) return

    requestPermissions(
        permissions,
        code
    )
}
