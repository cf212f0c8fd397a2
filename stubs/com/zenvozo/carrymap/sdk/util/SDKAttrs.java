// Stand-in for the map engine's SDKAttrs: applies styled attributes of its views.
package com.zenvozo.carrymap.sdk.util;

import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public final class SDKAttrs {
    private SDKAttrs() {
    }

    /**
     * Sets the view's background from the attribute: 0 when the attribute is absent, 1 when a drawable
     * was set, 2 when it is a colour (the caller builds the background from it).
     */
    public static int setBackground(TypedArray array, int index, View view) {
        TypedValue value = array.peekValue(index);
        if (value == null || value.type == TypedValue.TYPE_NULL)
            return 0;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return 2;
        if (view != null)
            view.setBackground(array.getDrawable(index));
        return 1;
    }

    /** False when there is no appearance (-1) or no view. */
    public static boolean setTextAppearance(int resId, TextView view) {
        if (resId == -1 || view == null)
            return false;
        view.setTextAppearance(resId);
        return true;
    }
}
