/*
 * Serializable value that pairs a field value with either a symbol wrapper or a resource id, one
 * per constructor.
 */
package com.zenvozo.cm_symbol_selection;

import java.io.Serializable;

/**
 * Symbol selection model.
 */

public class SymbolModel implements Serializable {
    private Object fieldValue;
    private SymbolWrapper symbolWrapper;
    /**
     * Stays zero when the model is built from a symbol wrapper, and the wrapper stays null when it
     * is built from a resource id.
     */
    private int resId;

    public SymbolModel(SymbolWrapper symbolWrapper, Object fieldValue) {
        this.symbolWrapper = symbolWrapper;
        this.fieldValue = fieldValue;
    }

    public SymbolModel(int resId, Object fieldValue) {
        this.resId = resId;
        this.fieldValue = fieldValue;
    }

    public SymbolWrapper getSymbolWrapper() {
        return symbolWrapper;
    }

    public int getResId() {
        return resId;
    }

    public Object getFieldValue() {
        return fieldValue;
    }
}
