// Stand-in for the map engine's native functions of data: attachments of tables and the copy of a table to
// another workspace. Native inherits these (Native -> ... -> NativeData -> NativeCore); each works on the
// engine objects of internal.*.
package com.zenvozo.carrymap.sdk;

import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.internal.Attach;
import com.zenvozo.carrymap.sdk.internal.Filter;
import com.zenvozo.carrymap.sdk.internal.GeoPackage;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.RowSet;
import com.zenvozo.carrymap.sdk.internal.ShapeFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public abstract class NativeData extends NativeCore {
    protected NativeData() {
    }

    private static Attach attach(long handle) {
        return Handles.get(handle, Attach.class);
    }

    public static long AttachmentsCreate(long table, long attachmentTable) {
        return Handles.put(new Attach(Handles.get(table, GpkgTable.class), Handles.get(attachmentTable, GpkgTable.class)));
    }

    /** A new handle to the attachment table (for a Table to take over), or 0 when there is none. */
    public static long AttachmentsGetAttachmentTable(long attachments) {
        GpkgTable table = attach(attachments).attachments();
        return table == null ? 0 : Handles.put(table);
    }

    /** Creates the attachment table with extra fields (Field objects) unless it exists. */
    public static boolean AttachmentsCreateAttachmentTable(long attachments, Object[] fields, boolean reserved) {
        Field[] extra = new Field[fields == null ? 0 : fields.length];
        for (int i = 0; i < extra.length; i++)
            extra[i] = (Field) fields[i];
        return attach(attachments).createAttachments(extra) != null;
    }

    /** A cursor handle over the attachment with that id; 0 without an attachment table. */
    public static long AttachmentsGetAttachment(long attachments, long attachmentId, boolean useRelationship) {
        return Handles.put(attach(attachments).query(Attach.ATTACHMENTID, attachmentId, null));
    }

    /** A cursor handle over the attachments of the feature; 0 without an attachment table. */
    public static long AttachmentsGetAttachments(long attachments, long oid, boolean useRelationship) {
        return Handles.put(attach(attachments).query(Attach.REL_OBJECTID, oid, null));
    }

    public static long AttachmentsGetAttachmentsByFilter(long attachments, long filter, boolean useRelationship) {
        Filter f = Handles.get(filter, Filter.class);
        RowSet rows = attach(attachments).query(null, 0, f == null ? new Filter() : f);
        return Handles.put(rows);
    }

    /** The new attachment's id. */
    public static long AttachmentsAdd(long attachments, long oid, String name, String contentType, long byteCount,
                                      InputStream content, Object[] fieldValues) {
        try {
            return attach(attachments).add(oid, name, contentType, content, fieldValues);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void AttachmentsRemove(long attachments, long oid, long attachmentId) {
        attach(attachments).remove(oid, attachmentId);
    }

    /**
     * Copies the table's rows that the filter selects, as the dataset of that name, to the workspace: a
     * GeoPackage table (with attachments) or a shapefile.
     */
    public static boolean AttachmentsCopy(long attachments, long workspace, String name, long filter, long cancel,
                                          boolean outCoord, boolean outEnv, boolean outDate, boolean outDerivedValues) {
        Attach attach = attach(attachments);
        Filter f = Handles.get(filter, Filter.class);
        Object target = Handles.get(workspace);
        if (target instanceof GeoPackage)
            return attach.copyTo((GeoPackage) target, name, f, cancel);
        if (target instanceof ShapeFolder)
            return ((ShapeFolder) target).write(attach.table, name, f, cancel);
        return false;
    }
}
