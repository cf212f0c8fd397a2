package com.zenvozo.ade.core.util.collection;

import com.zenvozo.ade.core.util.collection.filter.Filter;

import java.util.ArrayList;
import java.util.Collection;

public final class CollectionUtils {

    /**
     * The items that pass the filter for the key, in their order.
     */
    public static <Key, Type> ArrayList<Type> filter(Key key, Collection<Type> items, Filter<Key, Type> filter) {
        ArrayList<Type> result = new ArrayList<>();
        for (Type item : items) {
            if (filter.filter(key, item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * equals that takes nulls: two nulls are equal.
     */
    public static boolean safeEquals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
