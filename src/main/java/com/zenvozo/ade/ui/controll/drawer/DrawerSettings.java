package com.zenvozo.ade.ui.controll.drawer;

/**
 * Where the drawer screen keeps its parts: the containers of the first menu (start side), the
 * content and the second menu (end side, 0 for none), and the texts of the drawer toggle.
 */
public class DrawerSettings {

    private final int firstMenuContainerId;
    private final int contentContainerId;
    private final int secondMenuContainerId;
    private final int openDescription;
    private final int closeDescription;

    public DrawerSettings(int firstMenuContainerId, int contentContainerId, int secondMenuContainerId, int openDescription, int closeDescription) {
        this.firstMenuContainerId = firstMenuContainerId;
        this.contentContainerId = contentContainerId;
        this.secondMenuContainerId = secondMenuContainerId;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
    }

    public int getFirstMenuContainerId() {
        return firstMenuContainerId;
    }

    public int getContentContainerId() {
        return contentContainerId;
    }

    public int getSecondMenuContainerId() {
        return secondMenuContainerId;
    }

    public int getOpenDescription() {
        return openDescription;
    }

    public int getCloseDescription() {
        return closeDescription;
    }
}
