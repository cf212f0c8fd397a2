/*
 * Gives a raw resource as IData; each open returns a new resource stream, and the length of -1
 * leaves FileUtils.write without progress.
 */
package com.zenvozo.ade.core.util.file.data;

import com.zenvozo.ade.core.ADE;

import java.io.InputStream;

/**
 * A raw resource of the app.
 */
public class RawData implements IData {

    private final int rawId;

    public RawData(int rawId) {
        this.rawId = rawId;
    }

    @Override
    public InputStream openInputStream() {
        return ADE.getResources().openRawResource(rawId);
    }

    @Override
    public long length() {
        return -1;
    }
}
