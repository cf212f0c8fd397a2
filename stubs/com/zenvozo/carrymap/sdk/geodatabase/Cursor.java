// Stand-in for the map engine's Cursor: the rows a query found, read once in order. Its handle refers to the
// engine cursor (internal.RowSet).
package com.zenvozo.carrymap.sdk.geodatabase;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.RowSet;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Cursor extends RCNativeObject implements Iterable<Row> {
    private final Table table;
    private final QueryFilter filter;

    public Cursor(long handle, Table table, QueryFilter filter) {
        super(handle);
        this.table = table;
        this.filter = filter;
    }

    private RowSet rows() {
        return Handles.get(getHandle(), RowSet.class);
    }

    public Table getTable() {
        return table;
    }

    public QueryFilter getQueryFilter() {
        return filter;
    }

    /** The next row, or null at the end. */
    public Row next() {
        RowSet rows = rows();
        Object[] values = rows == null ? null : rows.next();
        return values == null ? null : new Row(rows.table, rows.fields, values);
    }

    /** The next row, read as the first; null when there is none. */
    public Row getFirst() {
        return next();
    }

    public boolean isEmpty() {
        RowSet rows = rows();
        return rows == null || rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            private Row next = Cursor.this.next();

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Row next() {
                if (next == null)
                    throw new NoSuchElementException();
                Row row = next;
                next = Cursor.this.next();
                return row;
            }
        };
    }

    @Override
    protected void onDispose() {
        RowSet rows = rows();
        if (rows != null)
            rows.close();
        super.onDispose();
    }
}
