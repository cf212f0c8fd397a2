// Part of the map engine stand-in: the engine object behind a Cursor handle: rows read one at a time from
// an SQLite query (or given as a list), each as the values of the selected fields.
package com.zenvozo.carrymap.sdk.internal;

import android.database.Cursor;

import com.zenvozo.carrymap.sdk.geodatabase.Field;

import java.util.Iterator;
import java.util.List;

public final class RowSet {
    public final GpkgTable table;
    public final List<Field> fields;
    private final Cursor cursor;
    private final Iterator<Object[]> rows;

    RowSet(GpkgTable table, List<Field> fields, Cursor cursor) {
        this.table = table;
        this.fields = fields;
        this.cursor = cursor;
        this.rows = null;
    }

    /** Rows made by the engine itself (values in the order of fields). */
    public RowSet(GpkgTable table, List<Field> fields, List<Object[]> rows) {
        this.table = table;
        this.fields = fields;
        this.cursor = null;
        this.rows = rows.iterator();
    }

    /** The next row's values, or null at the end. */
    public synchronized Object[] next() {
        if (rows != null)
            return rows.hasNext() ? rows.next() : null;
        if (cursor.isClosed() || !cursor.moveToNext())
            return null;
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = table.read(cursor, i, fields.get(i));
        return values;
    }

    public synchronized boolean isEmpty() {
        return rows != null ? !rows.hasNext() : cursor.getCount() == 0;
    }

    public synchronized void close() {
        if (cursor != null)
            cursor.close();
    }
}
