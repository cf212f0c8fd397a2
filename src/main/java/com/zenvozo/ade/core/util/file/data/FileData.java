/*
 * Supplies a file's bytes as IData: each openInputStream opens a new FileInputStream, and length
 * is the file's current size.
 */
package com.zenvozo.ade.core.util.file.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileData implements IData {

    private final File file;

    public FileData(File file) {
        this.file = file;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public long length() {
        return file.length();
    }
}
