// Stand-in for the map engine's SymbolAssigner: how a feature renderer picks the symbol of each feature.
package com.zenvozo.carrymap.sdk.carto;

import com.zenvozo.carrymap.sdk.display.Symbol;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

public abstract class SymbolAssigner implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        SIMPLE, UNIQUE_VALUE, STORED
    }

    public abstract Type getType();

    /** The symbol of a feature whose field values (by field name) the function gives; null draws nothing. */
    public abstract Symbol getSymbol(Function<String, Object> values);

    /** The names of the fields the symbols depend on. */
    public abstract List<String> getFieldNames();

    /** The legend: a label and symbol for each class of features. */
    abstract void addLegendEntries(FeatureLegend legend);
}
