/*
 * Builds an end-side drawer button and keeps it in step with the drawer. The activity calls
 * setToggleOnMenu while building its options menu; the added item then opens or closes the drawer
 * on its own. The DrawerLayout reports slides, opens and closes back here as a listener. Each
 * callback first checks that its view is the end drawer, so a start-side menu on the same layout
 * leaves the icon and title alone.
 */
package com.zenvozo.ade.ui.controll.drawer.event.toggle;

import android.app.Activity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The toggle of a drawer on the end side: an icon put on the options menu (setToggleOnMenu) that
 * opens and closes the drawer and turns into an arrow as it opens. Added to the DrawerLayout as a
 * listener.
 */
public class EndDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final DrawerArrowDrawable arrowDrawable;
    private final int openDescription;
    private final int closeDescription;
    private MenuItem toggleItem;

    public EndDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDescription, int closeDescription) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
        // The arrow is styled from the toolbar's context when a toolbar is given, otherwise from
        // the activity.
        arrowDrawable = new DrawerArrowDrawable(toolbar != null ? toolbar.getContext() : activity);
        arrowDrawable.setDirection(DrawerArrowDrawable.ARROW_DIRECTION_END);
    }

    public void setToggleButtonColor(int color) {
        arrowDrawable.setColor(color);
    }

    public void setToggleOnMenu(Menu menu) {
        // The item's id comes from View.generateViewId, so it does not clash with ids from menu
        // resources. Its first title follows the drawer's current state, so a menu built while the
        // drawer is open shows closeDescription.
        toggleItem = menu.add(Menu.NONE, View.generateViewId(), Menu.NONE, getDescription());
        toggleItem.setIcon(arrowDrawable);
        toggleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toggleItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // isDrawerVisible also counts a drawer that is only partly out, such as while
                // dragging, so a click then closes it rather than opening it again.
                if (drawerLayout.isDrawerVisible(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                } else {
                    drawerLayout.openDrawer(GravityCompat.END);
                }
                return true;
            }
        });
    }

    private String getDescription() {
        // Both descriptions are string resource ids, resolved on each call.
        return activity.getString(drawerLayout.isDrawerOpen(GravityCompat.END) ? closeDescription : openDescription);
    }

    private boolean isEndDrawer(View drawerView) {
        int direction = ViewCompat.getLayoutDirection(drawerLayout);
        int gravity = ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity;
        // Both gravities are made absolute with the layout's direction before only their
        // horizontal bits are compared. For example, in a right-to-left layout END becomes LEFT,
        // so a drawer with START gravity (there RIGHT) is not the end drawer.
        return (GravityCompat.getAbsoluteGravity(gravity, direction) & Gravity.HORIZONTAL_GRAVITY_MASK)
                == (GravityCompat.getAbsoluteGravity(GravityCompat.END, direction) & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (!isEndDrawer(drawerView)) {
            return;
        }
        // The offset is pinned to 0..1 before it moves the arrow; 0.4 gives a 40% arrow, and 1.2
        // would give 1.
        arrowDrawable.setProgress(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (!isEndDrawer(drawerView)) {
            return;
        }
        // Progress is set to exactly 1 here and to exactly 0 on close. The title changes only if
        // setToggleOnMenu has already added the item.
        arrowDrawable.setProgress(1f);
        if (toggleItem != null) {
            toggleItem.setTitle(getDescription());
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (!isEndDrawer(drawerView)) {
            return;
        }
        arrowDrawable.setProgress(0f);
        if (toggleItem != null) {
            toggleItem.setTitle(getDescription());
        }
    }

    /**
     * State changes are not used; the three callbacks above do all the work.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
