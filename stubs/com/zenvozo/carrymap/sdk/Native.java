// Stand-in for the map engine's Native: the engine's functions, one class the code calls. They are written
// in families, each in its own class of the chain Native -> NativeView -> NativeMap -> NativeCarto -> NativeData
// -> NativeCore.
package com.zenvozo.carrymap.sdk;

public final class Native extends NativeView {
    private Native() {
    }
}
