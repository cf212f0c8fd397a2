// Part of the map engine stand-in: the engine object behind a QueryFilter handle: which fields, which rows
// (keys, a where clause) and which page.
package com.zenvozo.carrymap.sdk.internal;

import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause;

import java.util.ArrayList;
import java.util.List;

public final class Filter {
    public final List<Field> fields = new ArrayList<>();
    public final List<Long> oids = new ArrayList<>();
    public WhereClause where;
    public int limit;
    public int offset;
}
