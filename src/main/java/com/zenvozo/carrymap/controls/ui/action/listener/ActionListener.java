package com.zenvozo.carrymap.controls.ui.action.listener;

import com.zenvozo.carrymap.controls.core.action.Action;

/**
 * Told which action was chosen for an item.
 */
public interface ActionListener<T> {
    void onActionClick(T item, Action action);
}
