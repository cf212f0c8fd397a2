// Stand-in for the map engine's PropertySet: named values kept by the engine (its handle refers to a
// Map<String, Object>).
package com.zenvozo.carrymap.sdk.common;

import com.zenvozo.carrymap.sdk.RCNativeObject;

public class PropertySet extends RCNativeObject {
    public PropertySet(long handle) {
        super(handle);
    }
}
