// Stand-in for the map engine's MultiLayerSymbol: symbols drawn one over another, the first at the bottom.
package com.zenvozo.carrymap.sdk.display;

import com.zenvozo.carrymap.sdk.internal.SymbolDef;

public class MultiLayerSymbol extends Symbol {
    private static final long serialVersionUID = 1L;

    public MultiLayerSymbol() {
        super(new SymbolDef(SymbolDef.MULTI_LAYER));
    }

    MultiLayerSymbol(SymbolDef def) {
        super(def);
    }

    /** Adds the symbol itself (not a copy) on top. */
    public void addLayer(Symbol symbol) {
        def().layers.add(defOf(symbol));
    }

    public int getLayerCount() {
        return def().layers.size();
    }

    /** A view of the layer's symbol. */
    public Symbol getLayer(int index) {
        return of(def().layers.get(index));
    }
}
