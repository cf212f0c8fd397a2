// Stand-in for the map engine's LineSymbol: a symbol drawn along lines, with color and width (millimetres).
package com.zenvozo.carrymap.sdk.display;

import com.zenvozo.carrymap.sdk.internal.SymbolDef;

public abstract class LineSymbol extends Symbol {
    private static final long serialVersionUID = 1L;

    protected LineSymbol(long handle) {
        super(handle);
    }

    LineSymbol(SymbolDef def) {
        super(def);
    }

    public int getColor() {
        return def().color;
    }

    public void setColor(int color) {
        def().color = color;
    }

    public double getWidth() {
        return def().width;
    }

    public void setWidth(double width) {
        def().width = width;
    }
}
