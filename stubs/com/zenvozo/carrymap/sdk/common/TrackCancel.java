// Stand-in for the map engine's TrackCancel: a cancel flag that long engine operations check; its handle
// refers to the flag (internal.Cancel) so that engine functions taking a TrackCancel handle see it.
package com.zenvozo.carrymap.sdk.common;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Handles;

public class TrackCancel extends RCNativeObject {
    private final Cancel flag = new Cancel();

    public TrackCancel() {
        setHandle(Handles.putWeak(flag));
    }

    public void cancel() {
        flag.cancel();
    }

    public boolean isContinue() {
        return !flag.isCanceled();
    }
}
