/*
 * Activity base that hosts a left and a right menu by passing its lifecycle, saved state,
 * options-menu and key callbacks to one Drawer built around this activity. Each lifecycle hook
 * calls the superclass first and then the drawer, so the drawer works after the base activity has
 * done its own step. Option selection and key-up go to the drawer first and reach the superclass
 * only when the drawer returns false.
 */
package com.zenvozo.cm_menu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvozo.ade.ui.controll.drawer.Drawer;
import com.zenvozo.ade.ui.controll.drawer.DrawerHelper;
import com.zenvozo.ade.ui.controll.drawer.DrawerSettings;
import com.zenvozo.ade.ui.controll.drawer.IDrawerActivity;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.BasicFragment;
import com.zenvozo.cm_basic.CMBasic;

/**
 * Ekran + lewe i prawe menu
 */
public abstract class DrawerActivity<FirstMenu extends BasicFragment, SecondMenu extends BasicFragment, T extends CMBasic.Application<?, ?>> extends BasicActivity<T> implements IDrawerActivity {
    /**
     * Created with the activity itself at construction; every forwarding method below relies on
     * this single instance.
     */
    private Drawer<FirstMenu, SecondMenu> drawer = new Drawer<>(this);

    @Override
    public void onFindViews() {
        super.onFindViews();
        drawer.onFindViews();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawer.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawer.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        drawer.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        drawer.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Short-circuit: when the drawer consumes the item, the superclass handler is never
        // called.
        return drawer.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public DrawerLayout getDrawerLayout() {
        return drawer.getDrawerLayout();
    }

    @Override
    public DrawerHelper<FirstMenu, SecondMenu> getDrawerHelper() {
        return drawer.getDrawerHelper();
    }

    /**
     * Menu ustawie≈Ñ
     */
    public DrawerSettings getDrawerSettings() {
        return drawer.getDrawerSettings();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same order as option selection: the drawer gets the key first.
        return drawer.onKeyUp(keyCode, event)
            || super.onKeyUp(keyCode, event);
    }
}
