// Stand-in for the map engine's FullReadStream: the rest of a serialization stream, read in full blocks,
// from which the engine rebuilds a serialized object.
package com.zenvozo.carrymap.sdk.geometry;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class FullReadStream extends InputStream {
    private final ObjectInputStream stream;

    public FullReadStream(ObjectInputStream stream) {
        this.stream = stream;
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    /** Reads len bytes unless the stream ends first. */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = stream.read(b, off + total, len - total);
            if (n < 0)
                return total == 0 ? -1 : total;
            total += n;
        }
        return total;
    }
}
