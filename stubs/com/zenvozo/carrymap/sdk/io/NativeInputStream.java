// Stand-in for the map engine's NativeInputStream: reads the bytes of an engine stream handle (an
// InputStream or byte array kept by the engine); handle 0 is an empty stream.
package com.zenvozo.carrymap.sdk.io;

import com.zenvozo.carrymap.sdk.internal.Handles;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeInputStream extends InputStream {
    private final long handle;
    private final InputStream in;
    private boolean closed;

    public NativeInputStream(long handle) {
        this.handle = handle;
        Object source = Handles.get(handle);
        if (source instanceof InputStream)
            in = (InputStream) source;
        else
            in = new ByteArrayInputStream(source instanceof byte[] ? (byte[]) source : new byte[0]);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        in.close();
        Handles.release(handle);
    }
}
