/*
 * Makes display symbols for layers, taking sizes from dimension resources and colors either as
 * given or from color resources. getSymbol picks the builder by geometry type: circle markers for
 * points and multipoints, round-joined solid lines for polylines and solid fills for polygons.
 * simpleSymbolAssigner wraps such a symbol, in a random palette color, in an assigner labeled
 * Symbol. getTrackLine stacks a line and two circle markers into one layered symbol.
 */
package com.zenvozo.cm_icons;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.manager.Manager;
import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner;
import com.zenvozo.carrymap.sdk.display.LineSymbolEx;
import com.zenvozo.carrymap.sdk.display.MultiLayerSymbol;
import com.zenvozo.carrymap.sdk.display.PictureMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleFillSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;

public class SymbolManager extends Manager {

    public Symbol getSymbol(Geometry.Type type, int color) {

        switch (type) {
            case POINT:
                return getPointSymbol(color);
            case MULTIPOINT:
                return getPointSymbol(color);
            case POLYLINE:
                return getLine(color);
            case POLYGON:
                return getPolygon(color);
        }

        // Any geometry type other than the four above yields null, and simpleSymbolAssigner then
        // sets a null symbol.
        return null;
    }

    public Symbol getPointSymbol(int color) {
        // The dimension value is read as a float and widened to the marker's double size.
        double size = getFloat(R.dimen.frg_symbol_simple_point_default_size);

        SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, color, size);
        // Points get a black outline around the colored circle.
        markerSymbol.setOutline(true);
        markerSymbol.setOutlineColor(getColor(R.color.color_black));

        return markerSymbol;
    }

    public SimpleSymbolAssigner simpleSymbolAssigner(Geometry.Type type) {
        Symbol symbol = getSymbol(type, SymbolColors.getRandomSymbolColor());
        SimpleSymbolAssigner symbolAssigner = new SimpleSymbolAssigner();

        symbolAssigner.setLabel("Symbol");
        symbolAssigner.setSymbol(symbol);

        return symbolAssigner;
    }

    public Symbol getPictureSymbol(Bitmap bitmap) {
        // Picture markers use their own size dimension, separate from simple points.
        double size = getFloat(R.dimen.frg_symbol_picture_point_default_size);
        Symbol s = new PictureMarkerSymbol(bitmap, size);
        return s;
    }

    public Symbol getLine(int color) {
        float size = getFloat(R.dimen.frg_symbol_line_default_size);

        // Round joins here and round caps below give the line rounded ends and corners.
        SimpleLineSymbol lineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, color, size, LineSymbolEx.JoinType.ROUND);
        lineSymbol.setCapType(LineSymbolEx.CapType.ROUND);

        return lineSymbol;
    }

    public Symbol getPolygon(int color) {
        // Polygons get only the given color, with no outline symbol set.
        SimpleFillSymbol fillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, color);
        fillSymbol.setOutlineSymbol(null);

        return fillSymbol;
    }

    /**
     * Uses fixed resource colors and sizes, not a caller color; layers go in as line, first
     * marker, then second marker.
     */
    public Symbol getTrackLine() {
        MultiLayerSymbol symbol = new MultiLayerSymbol();

        float firstLineWidth = getFloat(R.dimen.gpkg_symbol_first_line_size);
        int firstLineColor = getColor(R.color.gpkg_symbol_selected_line_color);

        SimpleLineSymbol firstLineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, firstLineColor, firstLineWidth, LineSymbolEx.JoinType.ROUND);
        symbol.addLayer(firstLineSymbol);

        float markerSize = getFloat(R.dimen.gpkg_symbol_first_marker_size);
        int markerColor = getColor(R.color.gpkg_symbol_selected_marker_color);

        SimpleMarkerSymbol firstMarkerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, markerColor, markerSize);
        symbol.addLayer(firstMarkerSymbol);

        float secondMarkerSize = getFloat(R.dimen.gpkg_symbol_second_marker_size);
        int secondMarkerColor = getColor(R.color.gpkg_symbol_selected_second_marker_color);

        SimpleMarkerSymbol secondMarkerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, secondMarkerColor, secondMarkerSize);
        symbol.addLayer(secondMarkerSymbol);

        return symbol;
    }

}
