/*
 * Adds no behaviour to the platform RelativeLayout. Its three constructors only forward to the
 * matching superclass ones, so it inflates from XML like the base class.
 */
package com.zenvozo.ade.ui.view.layout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The relative layout the screens' own views build on.
 */
public class RelativeLayout extends android.widget.RelativeLayout {

    public RelativeLayout(Context context) {
        super(context);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
