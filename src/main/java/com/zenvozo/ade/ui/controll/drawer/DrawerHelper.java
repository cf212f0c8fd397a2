package com.zenvozo.ade.ui.controll.drawer;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The fragments in the drawer's containers, and showing the content or a menu.
 *
 * @param <FirstMenu> fragment of the first menu
 * @param <SecondMenu> fragment of the second menu
 */
public class DrawerHelper<FirstMenu extends Fragment, SecondMenu extends Fragment> {

    private final FragmentManager fragmentManager;
    private final DrawerLayout drawerLayout;
    private final DrawerSettings settings;
    private ActionBarDrawerToggle drawerToggle;

    public DrawerHelper(FragmentManager fragmentManager, DrawerLayout drawerLayout, DrawerSettings settings) {
        this.fragmentManager = fragmentManager;
        this.drawerLayout = drawerLayout;
        this.settings = settings;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /** The action bar toggle of the first menu. */
    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
        this.drawerToggle = drawerToggle;
    }

    public Fragment getContent() {
        return fragmentManager.findFragmentById(settings.getContentContainerId());
    }

    @SuppressWarnings("unchecked")
    public FirstMenu getFirstMenu() {
        return (FirstMenu) fragmentManager.findFragmentById(settings.getFirstMenuContainerId());
    }

    /**
     * Whether a menu is open (or opening).
     */
    public boolean isShowMenu() {
        return drawerLayout.isDrawerVisible(GravityCompat.START) || drawerLayout.isDrawerVisible(GravityCompat.END);
    }

    /**
     * Closes the menus.
     */
    public void showContent() {
        drawerLayout.closeDrawers();
    }

    /**
     * Closes the menus after delay milliseconds.
     */
    public void showContent(long delay) {
        drawerLayout.postDelayed(this::showContent, delay);
    }
}
