package com.zenvozo.ade.core.util.stream;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtils {

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
