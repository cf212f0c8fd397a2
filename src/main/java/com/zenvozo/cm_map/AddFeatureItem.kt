/*
 * Menu entries for adding a point, line, polygon or camera feature, each optionally carrying a
 * location. CMControlSet creates all four without a point for the add-feature line menu. Each kind
 * maps to a line-menu icon, a MARKED button drawable and the geometry type to create.
 */
package com.zenvozo.cm_map

import android.graphics.drawable.Drawable
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.geometry.Geometry
import com.zenvozo.cm_icons.IconStyle
import com.zenvozo.cm_icons.MapIconName

internal sealed class AddFeatureItem(val geoPoint: GeoPoint?): LineMenuItem {

    class Point(geoPoint: GeoPoint?): AddFeatureItem(geoPoint)

    class Line(geoPoint: GeoPoint?): AddFeatureItem(geoPoint)

    class Polygon(geoPoint: GeoPoint?): AddFeatureItem(geoPoint)

    class Camera: AddFeatureItem(null)

    override val menuImage: MapIconName
        get() = when (this) {
            is Point -> MapIconName.img_map_add_feature_menu_point
            is Line -> MapIconName.img_map_add_feature_menu_line
            is Polygon -> MapIconName.img_map_add_feature_menu_polygon
            is Camera -> MapIconName.img_map_add_feature_menu_camera
        }

    val buttonImage: Drawable
        get() = when (this) {
            is Point -> MapIconName.img_map_add_feature_menu_point.map_button(IconStyle.MARKED)
            is Line -> MapIconName.img_map_add_feature_menu_line.map_button(IconStyle.MARKED)
            is Polygon -> MapIconName.img_map_add_feature_menu_polygon.map_button(IconStyle.MARKED)
            is Camera -> MapIconName.img_map_add_feature_menu_camera.map_button(IconStyle.MARKED)
        }

    /**
     * Camera yields POINT just as Point does. Its constructor always passes a null location.
     */
    val geometryType: Geometry.Type
        get() = when (this) {
            is Point, is Camera -> Geometry.Type.POINT
            is Line -> Geometry.Type.POLYLINE
            is Polygon -> Geometry.Type.POLYGON
        }
}
