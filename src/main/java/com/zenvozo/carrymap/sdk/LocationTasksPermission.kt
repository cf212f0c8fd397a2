/*
 * Names the two permission groups that getEnabledLocationTasksPermissions reports.
 */
package com.zenvozo.carrymap.sdk

enum class LocationTasksPermission {
    SERVICE_PERMISSION,
    NOTIFICATIONS_PERMISSION
}
