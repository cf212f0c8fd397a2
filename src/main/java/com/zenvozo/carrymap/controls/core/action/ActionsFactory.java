package com.zenvozo.carrymap.controls.core.action;

/**
 * Builds the actions offered for an item.
 */
public interface ActionsFactory<T> {

    /** Whether the item has an action menu at all. */
    boolean isExist(T item);

    Actions create(T item);
}
