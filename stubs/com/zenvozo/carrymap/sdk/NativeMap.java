// Stand-in for the map engine's native functions of maps: map catalogs (cmf), symbols, renderers, services.
package com.zenvozo.carrymap.sdk;

public abstract class NativeMap extends NativeData {
    protected NativeMap() {
    }
}
