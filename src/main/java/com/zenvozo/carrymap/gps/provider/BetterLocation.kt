package com.zenvozo.carrymap.gps.provider

import android.location.Location

private const val SIGNIFICANT_TIME_MS = 2 * 60 * 1000L
private const val SIGNIFICANT_ACCURACY_LOSS_M = 200f

/**
 * Whether [location] should replace [previous]: any fix beats none; one more than two minutes
 * newer wins and one that much older loses; otherwise the more accurate wins, and a newer one wins
 * unless it is less accurate, or, from the same provider, unless it is 200 m less accurate.
 */
internal fun betterThan(location: Location, previous: Location?): Boolean {
    previous ?: return true
    val timeDelta = location.time - previous.time
    if (timeDelta > SIGNIFICANT_TIME_MS) return true
    if (timeDelta < -SIGNIFICANT_TIME_MS) return false
    val isNewer = timeDelta > 0
    val accuracyDelta = location.accuracy - previous.accuracy
    if (accuracyDelta < 0) return true
    if (isNewer && accuracyDelta <= 0) return true
    return isNewer && accuracyDelta <= SIGNIFICANT_ACCURACY_LOSS_M && location.provider == previous.provider
}
