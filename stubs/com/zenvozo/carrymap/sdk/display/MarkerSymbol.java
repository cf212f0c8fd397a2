// Stand-in for the map engine's MarkerSymbol: a symbol drawn at points, with color, size, offsets (millimetres)
// and angle (degrees counterclockwise from east).
package com.zenvozo.carrymap.sdk.display;

import com.zenvozo.carrymap.sdk.internal.SymbolDef;

public abstract class MarkerSymbol extends Symbol {
    private static final long serialVersionUID = 1L;

    protected MarkerSymbol(long handle) {
        super(handle);
    }

    MarkerSymbol(SymbolDef def) {
        super(def);
    }

    public int getColor() {
        return def().color;
    }

    /** A simple marker's body is painted by its fill, which takes the color too. */
    public void setColor(int color) {
        SymbolDef def = def();
        def.color = color;
        if (def.fill != null && def.fill.kind == SymbolDef.SIMPLE_FILL)
            def.fill.color = color;
    }

    public double getSize() {
        return def().size;
    }

    public void setSize(double size) {
        def().size = size;
    }

    public double getXOffset() {
        return def().xOffset;
    }

    public void setXOffset(double xOffset) {
        def().xOffset = xOffset;
    }

    public double getYOffset() {
        return def().yOffset;
    }

    public void setYOffset(double yOffset) {
        def().yOffset = yOffset;
    }

    public double getAngle() {
        return def().angle;
    }

    public void setAngle(double angle) {
        def().angle = angle;
    }
}
