/*
 * Serializable snapshot of four permission and location flags, together with a fixed path string
 * for sending it.
 */
package com.zenvozo.cm_wear_shared

import java.io.Serializable

data class PermissionsState(
    val foregroundServicePermissionGranted: Boolean,
    val notificationPermissionGranted: Boolean,
    val locationPermissionGranted: Boolean,
    val locationIsEnabled: Boolean
) : Serializable {

    companion object {
        val path = "/wear/permission_state/"
    }
}
