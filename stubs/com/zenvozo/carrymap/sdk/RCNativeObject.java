// Stand-in for the map engine's RCNativeObject: a Java object holding a counted reference (handle) to an
// engine object; the handles of this stand-in index Java objects kept in internal.Handles.
package com.zenvozo.carrymap.sdk;

import com.zenvozo.carrymap.sdk.internal.Handles;

public abstract class RCNativeObject implements IDisposable {
    private long handle;
    private boolean disposed;

    protected RCNativeObject() {
    }

    protected RCNativeObject(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }

    protected void setHandle(long handle) {
        if (this.handle != 0 && this.handle != handle)
            Handles.release(this.handle);
        this.handle = handle;
    }

    @Override
    public final synchronized void dispose() {
        if (disposed)
            return;
        disposed = true;
        onDispose();
    }

    public boolean isDispose() {
        return disposed;
    }

    protected void onDispose() {
        if (handle != 0)
            Handles.release(handle);
        handle = 0;
    }
}
