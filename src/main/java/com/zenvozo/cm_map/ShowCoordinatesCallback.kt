package com.zenvozo.cm_map

/**
 * Lets the delayed state change of the coordinates panel go ahead.
 */
internal class ShowCoordinatesCallback : () -> Boolean {
    override fun invoke(): Boolean = true
}
