/*
 * Function object that hands each location button together with its fragment to JavaUtils.prepare.
 */
package com.zenvozo.cm_map

import com.zenvozo.carrymap.sdk.view.control.LocationButton

internal class LocationButtonPreparer(
    private val fragment: BasicMapFragment
): (LocationButton) -> Unit {

    override fun invoke(button: LocationButton) {
        JavaUtils.prepare(button, fragment)
    }
}
