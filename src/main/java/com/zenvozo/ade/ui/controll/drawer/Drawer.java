package com.zenvozo.ade.ui.controll.drawer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.ui.screen.Activity;

/**
 * <p>
 * 抽屉
 * </p>
 * The drawer of an IDrawerActivity: the DrawerLayout named by the activity's Layout annotation
 * (drawerLayoutName), the toggle of its first menu on the action bar, and the menu key. The
 * activity forwards its callbacks here.
 *
 * @param <FirstMenu> fragment of the first menu
 * @param <SecondMenu> fragment of the second menu
 */
public class Drawer<FirstMenu extends Fragment, SecondMenu extends Fragment> {

    private final Activity<?> activity;
    private DrawerLayout drawerLayout;
    private DrawerSettings drawerSettings;
    private DrawerHelper<FirstMenu, SecondMenu> drawerHelper;
    private ActionBarDrawerToggle toggle;

    public Drawer(Activity<?> activity) {
        this.activity = activity;
    }

    public void onFindViews() {
        int drawerLayoutId = UiUtils.deserializeResource(activity, new Pair<>(activity.getLayout().drawerLayoutName(), "id"));
        drawerLayout = activity.findViewById(drawerLayoutId);
        drawerSettings = ((IDrawerActivity) activity).onCreateDrawerSettings();
        drawerHelper = new DrawerHelper<>(activity.getSupportFragmentManager(), drawerLayout, drawerSettings);
        toggle = new ActionBarDrawerToggle(activity, drawerLayout, drawerSettings.getOpenDescription(), drawerSettings.getCloseDescription());
        drawerLayout.addDrawerListener(toggle);
        drawerHelper.setDrawerToggle(toggle);
    }

    public void onPostCreate(Bundle savedInstanceState) {
        if (toggle != null) {
            toggle.syncState();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (toggle != null) {
            toggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The open menu is kept by the DrawerLayout's own view state, so there is nothing to add.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * The DrawerLayout restores the open menu itself; the toggle is brought in line with it.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (toggle != null) {
            toggle.syncState();
        }
    }

    /**
     * The home button opens and closes the first menu.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return toggle != null && toggle.onOptionsItemSelected(item);
    }

    /**
     * The menu key opens and closes the first menu.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_MENU || drawerLayout == null) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public DrawerHelper<FirstMenu, SecondMenu> getDrawerHelper() {
        return drawerHelper;
    }

    public DrawerSettings getDrawerSettings() {
        return drawerSettings;
    }
}
