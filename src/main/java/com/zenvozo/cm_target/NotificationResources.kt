/*
 * Serializable text for notifications and speed units; the companion's shared field holds one
 * process-wide copy, null until set.
 */
package com.zenvozo.cm_target

import java.io.Serializable

data class NotificationResources(
    val msgTrackIsRunning: String,
    val msgToTargetDistance: String,
    val speedUnitsMiles: String,
    val speedUnitsKilometers: String,
): Serializable {
    companion object {
        var shared: NotificationResources? = null
    }
}
