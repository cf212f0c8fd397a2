package com.zenvozo.ade.core.util.ui;

import android.view.View;

/**
 * View visibility values. i and g turn a flag into VISIBLE or, when false, INVISIBLE or GONE.
 */
public enum Visibility {
    VISIBLE(View.VISIBLE),
    INVISIBLE(View.INVISIBLE),
    GONE(View.GONE);

    public final int value;

    Visibility(int value) {
        this.value = value;
    }

    public static Visibility i(boolean visible) {
        return visible ? VISIBLE : INVISIBLE;
    }

    public static Visibility g(boolean visible) {
        return visible ? VISIBLE : GONE;
    }
}
