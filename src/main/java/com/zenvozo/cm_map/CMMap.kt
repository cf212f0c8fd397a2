/*
 * Holds app-wide map configuration in one shared instance: the optional dots-menu provider, two
 * recent-project strings and an azimuth flag. It also offers static helpers for geometry info
 * labels, graphic IDs and the measure tool symbols. CMControlSet reads shared.dots during setup
 * and uses MARKER_INFO_ID and both symbols while measuring. Two extensions add a map state getter
 * that does not throw and a panel show that can stop at the anchor.
 */
package com.zenvozo.cm_map

import android.content.Context

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.sdk.display.LineSymbolEx
import com.zenvozo.carrymap.sdk.display.MultiLayerSymbol
import com.zenvozo.carrymap.sdk.display.SimpleFillSymbol
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol
import com.zenvozo.carrymap.sdk.display.SimpleMarkerSymbol
import com.zenvozo.carrymap.sdk.display.Symbol
import com.zenvozo.carrymap.sdk.view.map.MapView
import com.zenvozo.cm_location_info.model.GeometryInfoResources

import com.zenvozo.ade.ui.screen.Fragment
import com.zenvozo.carrymap.controls.ui.panel.PanelHelper
import com.zenvozo.carrymap.sdk.map.MapState
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class CMMap(
    val dots: IDots?,
    val RECENT_PROJECT_NAME: String,
    val RECENT_PROJECT_POINTER: String,
    val needsAzimuth: Boolean
) {

    /**
     * Supplies the items of the dots line menu, fetched anew for the given map view on each click.
     */
    interface IDots {
        fun getActions(mapView: MapView?): List<LineMenuItem>
    }



    companion object {
        /**
         * lateinit: reading it before assignment throws, so it must be set before controls are set
         * up.
         */
        lateinit var shared: CMMap

        @JvmStatic
        fun getGeometryInfoResources(context: Context): GeometryInfoResources =
            GeometryInfoResources(
                context.getString(R.string.callout_field_deviation),
                context.getString(R.string.callout_field_elevation),
                context.getString(R.string.length),
                context.getString(R.string.callout_field_speed),
                context.getString(R.string.area),
                context.getString(R.string.perimeter),
                context.getString(R.string.callout_speed_units_meters),
                context.getString(R.string.callout_speed_units_miles))

        const val PERMISSION_REQUEST_CODE_ADD_POINT_BY_GPS = 234

        /**
         * Graphic IDs are kept as distinct offsets counted down from Int.MAX_VALUE.
         */
        const val MARKER_GRAPHIC_NOTE_DELETE_ID = Int.MAX_VALUE - 11

        const val MARKER_GRAPHIC_NOTE_BORDER_ID = Int.MAX_VALUE - 12

        const val MARKER_INFO_ID = Int.MAX_VALUE - 1

        @JvmStatic
        fun createFillSymbol(): Symbol {
            val multiLayerSymbol = MultiLayerSymbol()
            multiLayerSymbol.addLayer(SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ADE.getColor(R.color.color_measure_fill)))
            multiLayerSymbol.addLayer(SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ADE.getColor(R.color.color_measure_base), 1.1, LineSymbolEx.JoinType.BEVEL))
            multiLayerSymbol.addLayer(SimpleLineSymbol(SimpleLineSymbol.Style.DASH, ADE.getColor(R.color.color_white), 0.6, LineSymbolEx.JoinType.BEVEL))
            multiLayerSymbol.addLayer(SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ADE.getColor(R.color.color_measure_base), 2.8))
            multiLayerSymbol.addLayer(SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ADE.getColor(R.color.color_white), 2.3))
            return multiLayerSymbol
        }

        @JvmStatic
        fun createLineSymbol(): Symbol {
            val multiLayerSymbol = MultiLayerSymbol()
            multiLayerSymbol.addLayer(SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ADE.getColor(R.color.color_measure_base), 1.1, LineSymbolEx.JoinType.BEVEL))
            multiLayerSymbol.addLayer(SimpleLineSymbol(SimpleLineSymbol.Style.DASH, ADE.getColor(R.color.color_white), 0.6, LineSymbolEx.JoinType.BEVEL))
            multiLayerSymbol.addLayer(SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ADE.getColor(R.color.color_measure_base), 2.8))
            multiLayerSymbol.addLayer(SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ADE.getColor(R.color.color_white), 2.3))
            return multiLayerSymbol
        }
    }
}

/**
 * Returns null instead of propagating any exception from the mapState getter.
 */
val MapView.mapStateOrNull: MapState?
    get() = try { mapState } catch (e: Exception) { null }

fun PanelHelper.show(fragment: Fragment<*>?, toMiddle: Boolean) {
    // true opens the panel in the ANCHORED state; false uses the default show.
    if (toMiddle)
        show(fragment, SlidingUpPanelLayout.PanelState.ANCHORED)
    else
        show(fragment)
}
