package com.zenvozo.carrymap.controls.ui.action;

import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zenvozo.ade.ui.screen.IActivity;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.controls.ui.action.listener.ActionListener;

/**
 * A pop-up menu of an item's actions, opened at an anchor view. The chosen action goes to the
 * listener together with the item.
 */
public class ActionMenu<T> {

    private ActionListener<T> actionListener;
    private PopupMenu popupMenu;

    public void setActionListener(ActionListener<T> actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Actions that are not enabled are shown greyed out. With above the menu opens over the
     * anchor instead of below it.
     */
    public void show(IActivity activity, final T item, final Actions actions, View anchor, boolean above) {
        if (actions == null || actions.isEmpty()) {
            return;
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        popupMenu = new PopupMenu(anchor.getContext(), anchor, above ? Gravity.TOP : Gravity.NO_GRAVITY);
        for (int i = 0; i < actions.size(); i++) {
            Action action = actions.get(i);
            MenuItem menuItem = popupMenu.getMenu().add(0, i, i, action.getDescription());
            menuItem.setIcon(action.getImage());
            menuItem.setEnabled(action.isEnable());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (actionListener != null) {
                    actionListener.onActionClick(item, actions.get(menuItem.getItemId()));
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popupMenu = null;
            }
        });
        popupMenu.show();
    }
}
