package com.landelin.elitemap

import android.location.Location

/** The fix's altitude in meters, or null when it has none. */
fun Location.getAltOrNull(): Double? = if (hasAltitude()) altitude else null
