// Stand-in for the map engine's GestureHandler: sees the map view's touches before its own gestures, in order
// of priority (greater first); a handler returning true keeps the touch from the others and the map.
package com.zenvozo.carrymap.sdk.map.touch;

import android.view.MotionEvent;
import android.view.View;

public abstract class GestureHandler {
    private final int priority;

    public GestureHandler(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
