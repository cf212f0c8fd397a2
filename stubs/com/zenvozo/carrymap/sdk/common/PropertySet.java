// Stand-in for the map engine's PropertySet: named values kept by the engine (its handle refers to a
// Map<String, Object>).
package com.zenvozo.carrymap.sdk.common;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.internal.Handles;

import java.util.Map;

public class PropertySet extends RCNativeObject {
    public PropertySet(long handle) {
        super(handle);
    }

    /** The value of the property, or null. */
    public Object getProperty(String name) {
        Map<?, ?> map = Handles.get(getHandle(), Map.class);
        return map == null ? null : map.get(name);
    }
}
