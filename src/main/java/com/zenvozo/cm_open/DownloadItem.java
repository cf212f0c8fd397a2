/*
 * Serializable record that ties a download enqueue id to its CloudSource and to a flag copied from
 * source.isDownload() when it was created; equality and hashing use only the enqueue id.
 */
package com.zenvozo.cm_open;

import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource;

import java.io.Serializable;

public class DownloadItem implements Serializable {
    private static final long serialVersionUID = -5019478203792292959L;

    private final CloudSource source;
    private final long enqueue;
    private final boolean isUpdating;

    public DownloadItem(long enqueue, CloudSource source) {
        this.enqueue = enqueue;
        this.source = source;
        // The flag is copied once, so later changes to the source's download state do not change
        // it.
        this.isUpdating = source.isDownload();
    }

    public long getEnqueue() {
        return enqueue;
    }

    public CloudSource getSource() {
        return source;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    @Override
    public int hashCode() {
        // This keeps only the low 32 bits, so ids 1 and 4294967297 get the same hash but are still
        // unequal.
        return (int) enqueue;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof DownloadItem && ((DownloadItem)object).enqueue == enqueue;
    }
}
