// Part of the map engine stand-in: an engine object with a type id, for Native's ObjectGetTypeID/ObjectCast.
package com.zenvozo.carrymap.sdk.internal;

public interface Typed {
    int typeId();

    /** Whether the object can be cast to the type (its own type, or one it derives from). */
    default boolean isA(int typeId) {
        return typeId == typeId();
    }
}
