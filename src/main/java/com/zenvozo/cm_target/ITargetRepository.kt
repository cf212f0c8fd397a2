/*
 * Holds the target point as a mutable, nullable GeoPoint.
 */
package com.zenvozo.cm_target

import com.zenvozo.carrymap.sdk.geometry.GeoPoint

interface ITargetRepository {
    var targetPoint: GeoPoint?
}
