// Stand-in for the map engine's native functions of data: geodatabase and attachments.
package com.zenvozo.carrymap.sdk;

public abstract class NativeData extends NativeCore {
    protected NativeData() {
    }
}
