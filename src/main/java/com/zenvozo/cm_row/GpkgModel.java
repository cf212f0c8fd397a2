/*
 * Presents one field of a stored row as an editable form item. Field metadata, the current value,
 * editability and value writes all go through the wrapped StoreField, so changes land in that
 * field's row. Each instance is built with either a coded value domain or a list of name/value
 * symbol pairs, and the other stays null. hasAssociatedValues reports whether either of them
 * offers a set of choices.
 */
package com.zenvozo.cm_row;

import android.util.Pair;

import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geodatabase.InplaceCodedValueDomain;
import com.zenvozo.cm_geodatabase.FieldItemModel;

import java.io.Serializable;
import java.util.List;

public class GpkgModel implements FieldItemModel {

    private static final long serialVersionUID = -7320642935166085185L;
    private StoreField storeField;
    private InplaceCodedValueDomain domain;
    private List<Pair<String, Serializable>> uniqueValueSymbols;

    /**
     * Leaves uniqueValueSymbols null, so getSymbolNames returns null for items made here.
     */
    public GpkgModel(StoreField field, InplaceCodedValueDomain domain) {
        this.storeField = field;
        this.domain = domain;
    }

    public GpkgModel(
            StoreField field,
            List<Pair<String, Serializable>> uniqueValueSymbols) {
        this.storeField = field;
        this.uniqueValueSymbols = uniqueValueSymbols;
    }

    @Override
    public InplaceCodedValueDomain getDomain() {
        return domain;
    }

    @Override
    public Field getField() {
        return storeField.getField();
    }

    @Override
    public Object getValue() {
        return storeField.getValue();
    }

    @Override
    public String getName() {
        String alias = storeField.getAliasName();
        // Falls back to the system name when the alias is null or empty; e.g. alias "" and name
        // "ROAD_ID" gives "ROAD_ID".
        return alias == null || alias.isEmpty() ? storeField.getName() : alias;
    }

    @Override
    public boolean isFieldEditable() {
        return storeField.isEditable();
    }

    @Override
    public boolean isFieldNullable() {
        return storeField.getField().isNullable();
    }

    @Override
    public Field.Type getType() {
        return storeField.getField().getType();
    }

    @Override
    public void setValue(Serializable value) {
        storeField.setValue(value);
    }

    @Override
    public boolean hasAssociatedValues() {
        // A non-null domain counts even if it holds no codes, while a symbol list must hold at
        // least one pair.
        if (domain != null) {
            return true;
        } else if (uniqueValueSymbols != null && !uniqueValueSymbols.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<Pair<String, Serializable>> getSymbolNames() {
        return this.uniqueValueSymbols;
    }
}
