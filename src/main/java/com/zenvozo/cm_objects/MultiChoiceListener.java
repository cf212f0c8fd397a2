/*
 * Multi-choice listener for a ListView that inflates an optional menu when action mode starts. On
 * a menu click it hands the item, the mode and the currently checked positions to an
 * ActionModeListener. Checked-state changes, prepare and destroy do nothing here, so subclasses
 * override them when needed.
 */
package com.zenvozo.cm_objects;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Obslugujacy zaznaczanie elementow na liscie ({@link ListView} i na dole ekranu przycisk do usuwania
 * NIE OBSLUGUJE DWU STAN√ìW checked i activated
 */
public class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
    private final ListView listView;
    private final ActionModeListener listener;
    private final int menuRes;

    public MultiChoiceListener(ListView listView, int menuRes, ActionModeListener listener) {
        this.listView = listView;
        this.listener = listener;
        this.menuRes = menuRes;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // A menuRes of 0 means no menu is inflated; the mode still starts because true is
        // returned.
        if(menuRes != 0) {
            mode.getMenuInflater().inflate(menuRes, menu);
        }
        return true;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Read at click time, so it holds the checks made up to this click.
        SparseBooleanArray selection = this.listView.getCheckedItemPositions();
        if(listener != null) {
            return listener.onMenuItemClicked(item, mode, selection);
        }
        // With no listener, the mode is closed and the click is reported as not handled.
        mode.finish();
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

}
