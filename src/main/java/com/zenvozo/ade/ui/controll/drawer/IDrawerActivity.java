package com.zenvozo.ade.ui.controll.drawer;

/**
 * An activity with a drawer (see Drawer).
 */
public interface IDrawerActivity {

    DrawerHelper<?, ?> getDrawerHelper();

    /**
     * Asked once, when the drawer finds its views.
     */
    DrawerSettings onCreateDrawerSettings();
}
