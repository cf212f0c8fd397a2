/*
 * Gives the Location of a LocationResult and null for a FailedResult; any other implementation
 * throws.
 */
@file:JvmName("LocationResultKt")

package com.zenvozo.carrymap.gps

import android.location.Location

val ILocationResult.locationOrNull: Location?
    get() {
        return when (this) {
            is LocationResult -> location
            is FailedResult -> null
            else -> throw NoWhenBranchMatchedException()
        }
    }
