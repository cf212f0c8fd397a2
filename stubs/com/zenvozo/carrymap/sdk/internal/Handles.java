// Part of the map engine stand-in: the table behind engine handles. A handle is a counted reference to a
// Java object; Native's Object* functions and RCNativeObject work on it.
package com.zenvozo.carrymap.sdk.internal;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Handles {
    private static final class Entry {
        final Object object;
        final WeakReference<Object> weak;
        int count = 1;

        Entry(Object object, boolean weak) {
            this.object = weak ? null : object;
            this.weak = weak ? new WeakReference<>(object) : null;
        }

        Object get() {
            return weak == null ? object : weak.get();
        }
    }

    private static final Map<Long, Entry> table = new HashMap<>();
    private static long next = 1;

    private Handles() {
    }

    /** A new handle with one reference to the object; 0 for null. */
    public static synchronized long put(Object object) {
        if (object == null)
            return 0;
        long handle = next++;
        table.put(handle, new Entry(object, false));
        return handle;
    }

    /**
     * A handle that doesn't keep the object alive: for engine data owned by a Java object (a Geometry's
     * shape), whose entry goes when the owner is collected.
     */
    public static synchronized long putWeak(Object object) {
        if ((next & 1023) == 0) {
            for (Iterator<Entry> it = table.values().iterator(); it.hasNext(); ) {
                if (it.next().get() == null)
                    it.remove();
            }
        }
        long handle = next++;
        table.put(handle, new Entry(object, true));
        return handle;
    }

    public static synchronized Object get(long handle) {
        Entry entry = table.get(handle);
        return entry == null ? null : entry.get();
    }

    /** The object of the handle, or null if the handle is 0, released, or of another class. */
    public static <T> T get(long handle, Class<T> type) {
        Object object = get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static synchronized long addRef(long handle) {
        Entry entry = table.get(handle);
        if (entry == null)
            return 0;
        entry.count++;
        return handle;
    }

    public static synchronized void release(long handle) {
        Entry entry = table.get(handle);
        if (entry != null && --entry.count <= 0)
            table.remove(handle);
    }
}
