package com.zenvozo.carrymap.controls.core.action;

import java.util.ArrayList;

/**
 * The actions of a menu, in display order.
 */
public class Actions extends ArrayList<Action> {

    public void addFirst(Action action) {
        add(0, action);
    }
}
