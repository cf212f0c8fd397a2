/*
 * Callback for a menu item clicked while a list is in action mode, given the checked positions.
 */
package com.zenvozo.cm_objects;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.MenuItem;

public interface ActionModeListener {
    boolean onMenuItemClicked(MenuItem item, ActionMode mode, SparseBooleanArray selection);
}
