// Stand-in for the map engine's native functions of maps: renderers, services (symbols and map catalogs: NativeCarto).
package com.zenvozo.carrymap.sdk;

public abstract class NativeMap extends NativeCarto {
    protected NativeMap() {
    }
}
