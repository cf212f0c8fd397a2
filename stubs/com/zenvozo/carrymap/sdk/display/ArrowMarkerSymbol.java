// Stand-in for the map engine's ArrowMarkerSymbol: a filled arrow head of a length and width (millimetres)
// pointing at its angle.
package com.zenvozo.carrymap.sdk.display;

import com.zenvozo.carrymap.sdk.internal.SymbolDef;

public class ArrowMarkerSymbol extends MarkerSymbol {
    private static final long serialVersionUID = 1L;

    public ArrowMarkerSymbol(double length, double width, int color) {
        super(new SymbolDef(SymbolDef.ARROW_MARKER));
        SymbolDef def = def();
        def.size = length;
        def.width = width;
        def.color = color;
    }

    ArrowMarkerSymbol(SymbolDef def) {
        super(def);
    }

    public double getWidth() {
        return def().width;
    }

    public void setWidth(double width) {
        def().width = width;
    }
}
