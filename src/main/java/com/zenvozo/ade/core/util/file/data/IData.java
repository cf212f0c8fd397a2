package com.zenvozo.ade.core.util.file.data;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data that can be read as a stream.
 */
public interface IData {

    InputStream openInputStream() throws IOException;

    /**
     * Length in bytes, or -1 when it is not known.
     */
    long length();
}
