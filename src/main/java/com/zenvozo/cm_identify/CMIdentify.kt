/*
 * Provides static identify helpers. One returns the map view's identify results at a point,
 * dropping any whose detectable is a GraphicNoteLayer. The other turns a point into coordinate
 * text through the imported coordinatesOf extension.
 */
package com.zenvozo.cm_identify

import com.zenvozo.carrymap.sdk.detected.DetectResult
import com.zenvozo.carrymap.sdk.geometry.GeoPoint
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_coordinates.CoordinateTypeManager
import com.zenvozo.cm_coordinates.getCoordinates as coordinatesOf
import com.zenvozo.cm_settings_basic.ISettings
import com.zenvozo.graphic_notes.GraphicNoteLayer

class CMIdentify {

    companion object {

        const val FLASH_DURATION = 1500


        @JvmStatic
        fun getAllObjects(mapView: MapView?, point: GeoPoint): List<DetectResult> {
            // A null mapView or a null identify result gives an empty list, never null.
            return mapView?.identify(point)
                ?.filter { it.detectable !is GraphicNoteLayer }
                ?: emptyList()
        }

        fun getCoordinates(
            geoPoint: GeoPoint,
            coordinateType: CoordinateTypeManager.CoordinateType,
            setting: ISettings.CoordinatesSystem
        ): String? {
            return geoPoint.coordinatesOf(coordinateType, setting)?.text
        }
    }

}
