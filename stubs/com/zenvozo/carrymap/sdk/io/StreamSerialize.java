// Stand-in for the map engine's StreamSerialize: an engine object that Java serialization writes as its
// default fields followed by the engine's own serialized form of its handle.
package com.zenvozo.carrymap.sdk.io;

import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.RCNativeObject;

import java.io.IOException;
import java.io.ObjectOutputStream;

public abstract class StreamSerialize extends RCNativeObject {
    protected StreamSerialize() {
    }

    /** Call from writeObject: the default fields, then the engine object (read back by the engine from a FullReadStream). */
    protected void write(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        byte[] data = Native.ObjectSerialize(getHandle());
        stream.writeInt(data.length);
        stream.write(data);
    }
}
