// Stand-in for the map engine's SimpleSymbolAssigner: one symbol (and legend label) for every feature.
package com.zenvozo.carrymap.sdk.carto;

import com.zenvozo.carrymap.sdk.display.Symbol;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class SimpleSymbolAssigner extends SymbolAssigner {
    private static final long serialVersionUID = 1L;

    private Symbol symbol;
    private String label = "";

    @Override
    public Type getType() {
        return Type.SIMPLE;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public Symbol getSymbol(Function<String, Object> values) {
        return symbol;
    }

    @Override
    public List<String> getFieldNames() {
        return Collections.emptyList();
    }

    @Override
    void addLegendEntries(FeatureLegend legend) {
        if (symbol != null)
            legend.add(label, symbol);
    }
}
