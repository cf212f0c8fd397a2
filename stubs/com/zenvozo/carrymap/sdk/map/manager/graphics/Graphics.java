// Stand-in for the map engine's Graphics: a geometry drawn over the map with a symbol, known by its id in its
// graphics manager; a clickable one tells the manager's listeners when tapped.
package com.zenvozo.carrymap.sdk.map.manager.graphics;

import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;

import java.io.Serializable;

public class Graphics implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;
    private Geometry geometry;
    private Symbol symbol;
    private boolean clickable;

    public Graphics(int id, Geometry geometry, Symbol symbol) {
        this.id = id;
        this.geometry = geometry;
        this.symbol = symbol;
    }

    public int getId() {
        return id;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
