// Stand-in for the map engine's SimpleFillSymbol: a polygon filled with a color (or not), with an outline
// symbol; a new one has a thin black solid outline.
package com.zenvozo.carrymap.sdk.display;

import com.zenvozo.carrymap.sdk.internal.SymbolDef;

public class SimpleFillSymbol extends Symbol {
    private static final long serialVersionUID = 1L;

    /** In the order of the engine's fill styles. */
    public enum Style {
        SOLID, NULL
    }

    public SimpleFillSymbol(Style style, int color) {
        super(new SymbolDef(SymbolDef.SIMPLE_FILL));
        SymbolDef def = def();
        def.style = style.ordinal();
        def.color = color;
        def.outline = defOf(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, 0xFF000000, 0.1, LineSymbolEx.JoinType.MITER));
    }

    SimpleFillSymbol(SymbolDef def) {
        super(def);
    }

    public Style getStyle() {
        return Style.values()[def().style];
    }

    public void setStyle(Style style) {
        def().style = style.ordinal();
    }

    public int getColor() {
        return def().color;
    }

    public void setColor(int color) {
        def().color = color;
    }

    /** A view of the outline symbol, or null without one. */
    public Symbol getOutlineSymbol() {
        SymbolDef outline = def().outline;
        return outline == null ? null : of(outline);
    }

    /** Null removes the outline. */
    public void setOutlineSymbol(Symbol symbol) {
        def().outline = defOf(symbol);
    }
}
