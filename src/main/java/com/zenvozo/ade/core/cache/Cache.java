package com.zenvozo.ade.core.cache;

import com.zenvozo.ade.core.cache.manager.CacheManager;

/**
 * Values by key, kept by a manager (in memory or on disk). Safe to use from any thread.
 */
public class Cache<Type> {

    private final CacheManager<Type> manager;

    public Cache(CacheManager<Type> manager) {
        this.manager = manager;
    }

    /**
     * Returns null when nothing is kept under the key.
     */
    public synchronized Type get(String key) {
        return manager.get(key);
    }

    /**
     * A null value is not kept.
     */
    public synchronized void put(String key, Type value) {
        if (value != null) {
            manager.put(key, value);
        }
    }

    public synchronized void clear() {
        manager.clear();
    }
}
