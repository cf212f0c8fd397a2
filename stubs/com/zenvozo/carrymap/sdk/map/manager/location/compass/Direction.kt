// Stand-in for the map engine's compass Direction: the eight points of the compass, each covering 45 degrees
// of bearing around its own.
package com.zenvozo.carrymap.sdk.map.manager.location.compass

enum class Direction {
    NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST;

    companion object {
        /** The direction of the bearing in degrees (any value; NaN gives NORTH). */
        @JvmStatic
        fun define(bearing: Float): Direction {
            if (bearing.isNaN())
                return NORTH
            val normalized = ((bearing % 360f) + 360f) % 360f
            return values()[((normalized + 22.5f) / 45f).toInt() % 8]
        }
    }
}
