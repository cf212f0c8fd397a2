package com.zenvozo.cm_attachments;

import com.zenvozo.ade.core.util.file.FileInput;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.geodatabase.Row;

import java.io.File;
import java.util.Objects;

/**
 * An attachment of a feature: a row of its feature class's attachment table (oid is the
 * attachment's id), or a file kept aside until the feature is saved (oid -1).
 */
public class AttachItem implements IAttachmentItem {

    private static final long serialVersionUID = 1L;

    static final long TEMP_OID = -1L;

    private final long oid;
    private final long featureOID;
    private final String name;
    private final String contentType;
    // A local copy of the content; null for a stored attachment read from its row.
    private final String filePath;
    // The feature; null for a file kept aside.
    private final DetectRow detectRow;

    public AttachItem(DetectRow detectRow, Row row) {
        this(row.getOid(), detectRow, (String) row.getValue(GpkgAttachments.ATT_NAME),
                (String) row.getValue(GpkgAttachments.CONTENT_TYPE), null);
    }

    AttachItem(long oid, DetectRow detectRow, String name, String contentType, File file) {
        this.oid = oid;
        this.featureOID = detectRow == null ? TEMP_OID : detectRow.getOid();
        this.name = name == null ? "" : name;
        this.contentType = contentType == null ? "" : contentType;
        this.filePath = file == null ? null : file.getAbsolutePath();
        this.detectRow = detectRow;
    }

    public long getOid() {
        return oid;
    }

    public long getFeatureOID() {
        return featureOID;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public DetectRow getDetectRow() {
        return detectRow;
    }

    public FeatureLayer getFeatureLayer() {
        return detectRow == null ? null : (FeatureLayer) detectRow.getLayer();
    }

    /**
     * The local copy of the content, or null.
     */
    public File getFile() {
        return filePath == null ? null : new File(filePath);
    }

    public FileInput getFileInput() {
        File file = getFile();
        return file == null ? null : new FileInput.FromFilePath(file);
    }

    /**
     * Equal when they name the same attachment, so an item read back from storage matches the
     * one it was written from.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttachItem)) return false;
        AttachItem other = (AttachItem) o;
        return oid == other.oid && featureOID == other.featureOID && name.equals(other.name)
                && Objects.equals(filePath, other.filePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(oid, featureOID, name, filePath);
    }
}
