// Stand-in for the map engine's Cache: the size limit, size and clearing of the engine's disk cache.
package com.zenvozo.carrymap.sdk.common;

import com.zenvozo.carrymap.sdk.internal.TileCache;

public final class Cache {
    private Cache() {
    }

    /** In bytes; 0 means no limit. */
    public static void setMaxSize(long maxSize) {
        TileCache.setMaxSize(maxSize);
    }

    /** In bytes. */
    public static long getCacheSize() {
        return TileCache.size();
    }

    public static void clearCache() {
        TileCache.clear();
    }
}
