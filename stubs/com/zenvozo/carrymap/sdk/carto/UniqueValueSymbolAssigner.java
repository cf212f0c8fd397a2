// Stand-in for the map engine's UniqueValueSymbolAssigner: a feature takes the symbol of the entry (category)
// holding its field value, else the default entry's. New entries are appended; while FeatureLegend.ReverseLegend
// is set, entry indexes count from the last one (so a new entry is entry 0).
package com.zenvozo.carrymap.sdk.carto;

import com.zenvozo.carrymap.sdk.display.Symbol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class UniqueValueSymbolAssigner extends SymbolAssigner {
    private static final long serialVersionUID = 1L;

    private static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        Symbol symbol;
        final ArrayList<Object> values = new ArrayList<>();

        Entry(String name, Symbol symbol) {
            this.name = name;
            this.symbol = symbol;
        }
    }

    private final ArrayList<String> fieldNames = new ArrayList<>();
    private final ArrayList<Entry> entries = new ArrayList<>();
    private String defaultEntryName;
    private Symbol defaultEntrySymbol;

    @Override
    public Type getType() {
        return Type.UNIQUE_VALUE;
    }

    /** The first field. */
    public String getFieldName() {
        return fieldNames.isEmpty() ? null : fieldNames.get(0);
    }

    /** Makes the field the only one. */
    public void setFieldName(String fieldName) {
        fieldNames.clear();
        fieldNames.add(fieldName);
    }

    public String getFieldName(int index) {
        return index < fieldNames.size() ? fieldNames.get(index) : null;
    }

    public int getFieldNamesCount() {
        return fieldNames.size();
    }

    @Override
    public List<String> getFieldNames() {
        return Collections.unmodifiableList(fieldNames);
    }

    public String getDefaultEntryName() {
        return defaultEntryName;
    }

    public void setDefaultEntryName(String defaultEntryName) {
        this.defaultEntryName = defaultEntryName;
    }

    public Symbol getDefaultEntrySymbol() {
        return defaultEntrySymbol;
    }

    public void setDefaultEntrySymbol(Symbol defaultEntrySymbol) {
        this.defaultEntrySymbol = defaultEntrySymbol;
    }

    private Entry entry(int index) {
        return entries.get(FeatureLegend.ReverseLegend ? entries.size() - 1 - index : index);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void addEntry(String name, Symbol symbol) {
        entries.add(new Entry(name, symbol));
    }

    public void removeEntry(int index) {
        entries.remove(entry(index));
    }

    public String getEntryName(int index) {
        return entry(index).name;
    }

    public void setEntryName(int index, String name) {
        entry(index).name = name;
    }

    public Symbol getEntrySymbol(int index) {
        return entry(index).symbol;
    }

    public void setEntrySymbol(int index, Symbol symbol) {
        entry(index).symbol = symbol;
    }

    /** The entry's first value, or null without one. */
    public Object getEntryValue(int index) {
        ArrayList<Object> values = entry(index).values;
        return values.isEmpty() ? null : values.get(0);
    }

    public List<Object> getEntryValues(int index) {
        return Collections.unmodifiableList(entry(index).values);
    }

    /** Puts the value at the position among the entry's values. */
    public void addEntryValue(int index, int position, Object value) {
        ArrayList<Object> values = entry(index).values;
        values.add(Math.min(Math.max(0, position), values.size()), value);
    }

    public void clearEntryValues(int index) {
        entry(index).values.clear();
    }

    /** The symbols of the entries, in entry order. */
    public List<Symbol> getAllSymbols() {
        List<Symbol> symbols = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++)
            symbols.add(getEntrySymbol(i));
        return symbols;
    }

    /** The index of the entry that holds the value (compared as the engine stores it), or -1. */
    public int findEntry(Object value) {
        String key = key(value);
        for (int i = 0; i < entries.size(); i++) {
            for (Object v : entry(i).values) {
                if (Objects.equals(key, key(v)))
                    return i;
            }
        }
        return -1;
    }

    /** The symbol of the entry holding the value, else the default symbol. */
    public Symbol getSymbolByValue(Object value) {
        int index = findEntry(value);
        return index < 0 ? defaultEntrySymbol : getEntrySymbol(index);
    }

    @Override
    public Symbol getSymbol(Function<String, Object> values) {
        String field = getFieldName();
        return field == null ? defaultEntrySymbol : getSymbolByValue(values.apply(field));
    }

    /** Values match as the engine stores them: booleans as 1/0, whole numbers without a fraction. */
    private static String key(Object value) {
        if (value == null)
            return null;
        if (value instanceof Boolean)
            return (Boolean) value ? "1" : "0";
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d))
                return Long.toString((long) d);
            return Double.toString(d);
        }
        if (value instanceof java.util.Calendar)
            return Long.toString(((java.util.Calendar) value).getTimeInMillis());
        return value.toString();
    }

    @Override
    void addLegendEntries(FeatureLegend legend) {
        for (int i = 0; i < entries.size(); i++) {
            if (getEntrySymbol(i) != null)
                legend.add(getEntryName(i), getEntrySymbol(i));
        }
        if (defaultEntrySymbol != null)
            legend.add(defaultEntryName, defaultEntrySymbol);
    }
}
