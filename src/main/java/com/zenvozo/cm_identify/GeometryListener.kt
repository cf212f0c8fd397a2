/*
 * Declares callbacks that report a changed geometry and each newly added point; every argument may
 * be null.
 */
package com.zenvozo.cm_identify

import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry

interface GeometryListener {
    fun onGeometryChanged(geometry: Geometry?, lastAddedPoint: GeoPoint?)
    fun onNewPointAdded(geoPoint: GeoPoint?, geometry: Geometry?)
}
