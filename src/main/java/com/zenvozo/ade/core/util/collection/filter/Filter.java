package com.zenvozo.ade.core.util.collection.filter;

/**
 * Decides whether an item passes for a key.
 */
public interface Filter<Key, Type> {

    boolean filter(Key key, Type item);
}
