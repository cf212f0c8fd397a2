package com.landelin.elitemap

import kotlin.math.max

/**
 * Statistics of the distances between the fixes the location engine moved to, for dropping a fix
 * that jumps too far: the limit is a multiple of the recent average distance (never under
 * MIN_CORRECT_DISTANCE_IN_METERS), grows with the time since the last fix, and widens with each
 * fix skipped in a row, so a real move is followed after a few fixes.
 */
class LocationFilteringData {

    companion object {
        private const val STATISTICS_SIZE = 20
        private const val MIN_STATISTICS_SIZE = 5
        private const val AVERAGE_FACTOR = 3.0
        private const val MIN_CORRECT_DISTANCE_IN_METERS = 10.0
        private const val FIX_INTERVAL_MSEC = 1000.0
    }

    private val distances = ArrayList<Double>()

    /** The last distances (meters) between fixes, the oldest first. */
    val lastDistancesStatistics: List<Double>
        get() = distances

    /** Fixes the engine checked. */
    var locationsCount: Int = 0

    /** Fixes skipped in a row. */
    var skippedCount: Int = 0

    val hasStatistics: Boolean
        get() = distances.size >= MIN_STATISTICS_SIZE

    fun addToAverage(distanceInMeters: Double) {
        distances.add(distanceInMeters)
        if (distances.size > STATISTICS_SIZE) distances.removeAt(0)
    }

    /**
     * With an average of 4 m, a fix 2000 ms after the last one may be 3 * 4 = 12 m * 2 = 24 m
     * away, and 48 m after one skipped fix.
     */
    fun maxCorrectDistanceInMeters(timeSinceLastLocationMsec: Long): Double {
        val average = if (distances.isEmpty()) 0.0 else distances.average()
        val distance = max(average * AVERAGE_FACTOR, MIN_CORRECT_DISTANCE_IN_METERS)
        return distance * max(1.0, timeSinceLastLocationMsec / FIX_INTERVAL_MSEC) * (skippedCount + 1)
    }
}
