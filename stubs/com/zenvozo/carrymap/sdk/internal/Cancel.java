// Part of the map engine stand-in: the engine object behind a TrackCancel handle.
package com.zenvozo.carrymap.sdk.internal;

public final class Cancel {
    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Whether the operation given this TrackCancel handle (0: none) is to go on. */
    public static boolean isContinue(long handle) {
        Cancel cancel = Handles.get(handle, Cancel.class);
        return cancel == null || !cancel.canceled;
    }
}
