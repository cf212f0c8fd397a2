// Stand-in for the map engine's QueryFilter: which fields and rows a query reads. Its handle refers to the
// engine filter (internal.Filter).
package com.zenvozo.carrymap.sdk.geodatabase;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause;
import com.zenvozo.carrymap.sdk.internal.Filter;
import com.zenvozo.carrymap.sdk.internal.Handles;

import java.util.Arrays;
import java.util.Collection;

public class QueryFilter extends RCNativeObject {
    public QueryFilter() {
        super(Handles.put(new Filter()));
    }

    /** Takes over the engine filter of the handle. */
    public QueryFilter(long handle) {
        super(handle);
    }

    /** The engine filter, for the engine's own code. */
    public Filter filter() {
        return Handles.get(getHandle(), Filter.class);
    }

    public void addField(Field field) {
        filter().fields.add(field);
    }

    public void addFields(Field[] fields) {
        filter().fields.addAll(Arrays.asList(fields));
    }

    public void addFields(Collection<Field> fields) {
        filter().fields.addAll(fields);
    }

    public void addOID(long oid) {
        filter().oids.add(oid);
    }

    public WhereClause getWhereClause() {
        return filter().where;
    }

    public void setWhereClause(WhereClause whereClause) {
        filter().where = whereClause;
    }
}
