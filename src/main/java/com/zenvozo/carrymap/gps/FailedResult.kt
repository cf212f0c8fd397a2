/*
 * Marks a failed location fix with its fix type, a Reason and an optional throwable e.
 */
package com.zenvozo.carrymap.gps

class FailedResult(
    override val fixType: FixType,
    val reason: Reason
) : ILocationResult {
    enum class Reason {
        Timeout,
        Permission,
        Settings,
        GoogleServicesAvailable,
        Other
    }

    var e: Throwable? = null
}
