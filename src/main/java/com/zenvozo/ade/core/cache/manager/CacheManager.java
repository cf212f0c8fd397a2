package com.zenvozo.ade.core.cache.manager;

/**
 * Where a cache keeps its values.
 */
public interface CacheManager<Type> {

    Type get(String key);

    void put(String key, Type value);

    void clear();
}
