/*
 * Describes one field row of a list: its name, type, editability and nullability, the underlying
 * field, a settable value, and an optional coded-value domain and symbol name pairs.
 */
package com.zenvozo.cm_geodatabase;

import android.util.Pair;

import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geodatabase.InplaceCodedValueDomain;

import java.io.Serializable;
import java.util.List;

public interface FieldItemModel extends ListItemModel, Serializable {

    String getName();

    boolean isFieldEditable();

    boolean isFieldNullable();

    Field.Type getType();

    Field getField();

    Object getValue();

    void setValue(Serializable value);

    boolean hasAssociatedValues();

    List<Pair<String, Serializable>> getSymbolNames();

    InplaceCodedValueDomain getDomain();
}
