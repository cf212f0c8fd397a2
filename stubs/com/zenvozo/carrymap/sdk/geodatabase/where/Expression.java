// Stand-in for the map engine's where-clause Expression: the field a clause compares.
package com.zenvozo.carrymap.sdk.geodatabase.where;

import com.zenvozo.carrymap.sdk.geodatabase.Field;

import java.io.Serializable;

public class Expression implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field field;

    public Expression(Field field) {
        this.field = field;
    }

    public Field getField() {
        return field;
    }
}
