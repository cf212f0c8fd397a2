/*
 * Track drawing modes, each mapped to the geometry type it produces and its menu icon.
 */
package com.zenvozo.cm_map

import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_icons.MapIconName

enum class TrackItem : LineMenuItem {

    Polygon,
    Line;

    /**
     * The exhaustive when forces a mapping here for any new constant.
     */
    fun getGeometryType(): Geometry.Type {
        return when (this) {
            Line -> Geometry.Type.POLYLINE
            Polygon -> Geometry.Type.POLYGON
        }
    }

    override val menuImage: MapIconName get() {
        return when (this) {
            Line -> MapIconName.img_map_track_menu_line
            Polygon -> MapIconName.img_map_track_menu_polygon
        }
    }
}
