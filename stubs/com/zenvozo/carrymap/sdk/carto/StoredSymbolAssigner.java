// Stand-in for the map engine's StoredSymbolAssigner: each feature is drawn with the symbol stored in its own
// field (the bytes of Symbol.saveWithTypeInfo).
package com.zenvozo.carrymap.sdk.carto;

import com.zenvozo.carrymap.sdk.display.Symbol;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public class StoredSymbolAssigner extends SymbolAssigner {
    private static final long serialVersionUID = 1L;

    private String symbolField;
    private transient java.util.Map<ByteBuffer, Symbol> loaded;

    @Override
    public Type getType() {
        return Type.STORED;
    }

    public String getSymbolField() {
        return symbolField;
    }

    public void setSymbolField(String symbolField) {
        this.symbolField = symbolField;
    }

    @Override
    public Symbol getSymbol(Function<String, Object> values) {
        Object bytes = symbolField == null ? null : values.apply(symbolField);
        if (!(bytes instanceof byte[]))
            return null;
        if (loaded == null)
            loaded = new HashMap<>();
        if (loaded.size() > 256)
            loaded.clear();
        return loaded.computeIfAbsent(ByteBuffer.wrap((byte[]) bytes), b -> Symbol.load(b.array()));
    }

    @Override
    public List<String> getFieldNames() {
        return symbolField == null ? Collections.emptyList() : Collections.singletonList(symbolField);
    }

    @Override
    void addLegendEntries(FeatureLegend legend) {
    }
}
