package com.zenvozo.cm_target.circular_ruler

import com.zenvozo.carrymap.sdk.map.MapState

/**
 * Snapshot of the view parameters; position is the geographic center.
 */
internal fun MapState.getFilteringData(): CircularRuler.FilterData {
    val deviceRect = this.deviceRect
    return CircularRuler.FilterData(
        position, //geoCenter
        planarScale, //planarScale
        rotation, //rotation
        deviceRect.width(), //deviceWidth
        deviceRect.height(), //deviceHeight
    )
}
