/*
 * Binds the generic SymbolSource to a simple assigner, which holds one symbol. Reading and writing
 * the symbol both go straight to that assigner's getter and setter, so whatever SymbolSource does
 * with the symbol lands on the assigner given at construction.
 */
package com.zenvozo.cm_symbology;

import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;

/**
 * Edits the one symbol of a single-symbol (simple) assigner.
 */
public class SimpleSymbolSource extends SymbolSource<SimpleSymbolAssigner> {
    /**
     * SingleSymbolFragment passes instances in a Bundle as a Serializable, so the class must stay
     * serializable under this fixed version.
     */
    private static final long serialVersionUID = 1L;

    public SimpleSymbolSource(GPKGMapLayer layer, SimpleSymbolAssigner symbolAssigner) {
        super(layer, symbolAssigner);
    }

    @Override
    protected Symbol obtainSymbol(SimpleSymbolAssigner symbolAssigner) {
        return symbolAssigner.getSymbol();
    }

    @Override
    protected void setSymbol(SimpleSymbolAssigner symbolAssigner, Symbol symbol) {
        symbolAssigner.setSymbol(symbol);
    }
}
