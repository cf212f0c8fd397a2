// Stand-in for the map engine's QueryField: queries over one field of a table.
package com.zenvozo.carrymap.sdk.geodatabase;

import android.database.Cursor;

import com.zenvozo.carrymap.sdk.internal.GeoPackage;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.RowSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueryField {
    private QueryField() {
    }

    /** A cursor of rows that each hold one distinct value of the field; null when the table has no such field. */
    public static com.zenvozo.carrymap.sdk.geodatabase.Cursor parseUniqueValues(Table table, String fieldName) {
        GpkgTable t = table.table();
        Field field = t.field(fieldName);
        if (field == null)
            return null;
        List<Object[]> values = new ArrayList<>();
        try (Cursor c = t.gpkg.db().rawQuery("SELECT DISTINCT " + GeoPackage.quote(field.getName()) + " FROM "
                + GeoPackage.quote(t.name) + " ORDER BY 1", null)) {
            while (c.moveToNext())
                values.add(new Object[]{t.read(c, 0, field)});
        }
        RowSet rows = new RowSet(t, Collections.singletonList(field), values);
        return new com.zenvozo.carrymap.sdk.geodatabase.Cursor(Handles.put(rows), table, null);
    }
}
