/*
 * Wraps a caption and a text value as a FieldItemModel that always reports a nullable,
 * non-editable string field with no domain, symbol names or associated values.
 */
package com.zenvozo.cmstandard_feature_info;

import android.util.Pair;

import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geodatabase.InplaceCodedValueDomain;
import com.zenvozo.cm_geodatabase.FieldItemModel;

import java.io.Serializable;
import java.util.List;

public class VirtualModel implements FieldItemModel {

    private static final long serialVersionUID = 1391466437533766795L;
    private String caption;
    private String value;

    public VirtualModel(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    @Override
    public void setValue(Serializable serializable) {

    }

    @Override
    public Field getField() {
        // Builds a new Field named by the caption on each call, so callers never share one
        // instance.
        return new Field(caption, Field.Type.STRING);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String getName() {
        return caption;
    }

    @Override
    public Field.Type getType() {
        return Field.Type.STRING;
    }

    @Override
    public InplaceCodedValueDomain getDomain() {
        return null;
    }

    @Override
    public List<Pair<String, Serializable>> getSymbolNames() {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

    @Override
    public boolean hasAssociatedValues() {
        return false;
    }

    @Override
    public boolean isFieldNullable() {
        return true;
    }

    @Override
    public boolean isFieldEditable() {
        return false;
    }
}
