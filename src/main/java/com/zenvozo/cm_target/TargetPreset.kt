/*
 * Holds the target point, ruler and unit flags; with the pan mode, these decide whether the
 * compass is shown.
 */
package com.zenvozo.cm_target

import com.zenvozo.carrymap.sdk.geometry.GeoPoint

data class TargetPreset(
    var targetPoint: GeoPoint?,
    var needsCircularRuler: Boolean,
    var useMiles: Boolean,
) {

    var panMode: PanMode = PanMode.NOTHING

    val isCompassVisible: Boolean
        get() =
            targetPoint != null || needsCircularRuler ||
                    panMode == PanMode.NAVIGATION

}
