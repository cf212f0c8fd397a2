// Stand-in for the map engine's Table: a dataset of rows with fields. Its handle refers to the engine table
// (internal.GpkgTable); while it is open it keeps its GeoPackage open.
package com.zenvozo.carrymap.sdk.geodatabase;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause;
import com.zenvozo.carrymap.sdk.internal.Filter;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.RowSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Table extends RCNativeObject {
    /** Takes over the engine table of the handle. */
    public Table(long handle) {
        super(handle);
        table().gpkg.addRef();
    }

    /** A new Table (a FeatureClass when it has geometry) on an engine table. */
    public static Table of(GpkgTable table) {
        long handle = Handles.put(table);
        return table.geometryColumn != null ? new FeatureClass(handle) : new Table(handle);
    }

    /** The engine table, for the engine's own code. */
    public GpkgTable table() {
        return Handles.get(getHandle(), GpkgTable.class);
    }

    @Override
    protected void onDispose() {
        GpkgTable table = table();
        super.onDispose();
        if (table != null)
            table.gpkg.release();
    }

    public String getName() {
        return table().name;
    }

    public Workspace getWorkspace() {
        return new GPKGWorkspace(Handles.put(table().gpkg.addRef()));
    }

    public Field[] getAllFields() {
        return table().fields.toArray(new Field[0]);
    }

    /** The field of that name (ignoring case), or null. */
    public Field getField(String name) {
        return table().field(name);
    }

    public Field getFieldOID() {
        return table().oidField();
    }

    /** The fields among these whose type is (include) or is not (!include) one of the types. */
    public List<Field> selectFields(Field[] fields, boolean include, Field.Type... types) {
        List<Field> result = new java.util.ArrayList<>();
        List<Field.Type> list = java.util.Arrays.asList(types);
        for (Field f : fields) {
            if (list.contains(f.getType()) == include)
                result.add(f);
        }
        return result;
    }

    public void addField(Field field) {
        table().addField(field);
    }

    public void deleteField(String name) {
        table().deleteField(name);
    }

    /** The new row's key; the keys are Fields (Kotlin callers may build the map with looser key types). */
    @SuppressWarnings("unchecked")
    public long insert(Map<?, ?> values) {
        return table().insert((Map<Field, ?>) values);
    }

    public void update(long oid, Map<Field, ?> values) {
        table().update(oid, values);
    }

    public void update(long oid, Field field, Object value) {
        table().update(oid, Collections.singletonMap(field, value));
    }

    public boolean delete(long oid) {
        return table().delete(oid);
    }

    public Cursor search(QueryFilter filter) {
        Filter f = filter == null ? null : filter.filter();
        return new Cursor(Handles.put(table().query(f)), this, filter);
    }

    public Cursor getRows() {
        return search(null);
    }

    public Cursor getRows(WhereClause where) {
        QueryFilter filter = new QueryFilter();
        filter.setWhereClause(where);
        return search(filter);
    }

    /** The row with all fields (or only the given ones), or null when there is none. */
    public Row getRow(long oid, Field... fields) {
        QueryFilter filter = new QueryFilter();
        filter.addOID(oid);
        for (Field f : fields)
            filter.addField(f);
        Cursor cursor = search(filter);
        try {
            return cursor.getFirst();
        } finally {
            cursor.dispose();
        }
    }

    public int getRowCount(QueryFilter filter) {
        return table().count(filter == null ? null : filter.filter());
    }

    // Subtypes: a GeoPackage table has none.

    public boolean hasSubtype() {
        return false;
    }

    public int getSubtypeCount() {
        return 0;
    }

    public Integer getSubtypeCode(int index) {
        throw new IndexOutOfBoundsException("No subtypes");
    }

    public InplaceCodedValueDomain getSubtypeDomain(Integer subtypeCode, String fieldName) {
        return null;
    }

    public Object getSubtypeDefaultValue(Integer subtypeCode, String fieldName) {
        return null;
    }

    /** The name of the subtype field; "" when there are no subtypes. */
    public String getSubtypeField() {
        return "";
    }

    public Integer getSubtypeDefaultCode() {
        return null;
    }

    public String getSubtypeName(int code) {
        return "";
    }

    @Override
    public String toString() {
        return getName();
    }
}
