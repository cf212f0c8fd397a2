// Stand-in for the map engine's Row: the values of one row of a table (the fields a query selected).
package com.zenvozo.carrymap.sdk.geodatabase;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;

import java.util.List;

public class Row extends RCNativeObject {
    private final GpkgTable table;
    private final List<Field> fields;
    private final Object[] values;

    public Row(GpkgTable table, List<Field> fields, Object[] values) {
        this.table = table;
        this.fields = fields;
        this.values = values;
    }

    public long getOid() {
        Object oid = getValue(table.oidField());
        return oid instanceof Number ? ((Number) oid).longValue() : 0L;
    }

    /** The value of the field (the key and geometry fields by their type); null when not selected or empty. */
    public Object getValue(Field field) {
        return getValue(getFieldIndex(field));
    }

    /** The index of the field among the row's values; -1 when it was not selected. */
    public int getFieldIndex(Field field) {
        Field column = field == null ? null : table.resolve(field);
        return column == null ? -1 : fields.indexOf(column);
    }

    public Object getValue(int index) {
        return index < 0 || index >= values.length ? null : values[index];
    }

    public Object getValue(String name) {
        return getValue(new Field(name, Field.Type.UNDEFINED));
    }

    public Field[] getFields() {
        return fields.toArray(new Field[0]);
    }
}
