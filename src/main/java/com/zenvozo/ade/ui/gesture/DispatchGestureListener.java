package com.zenvozo.ade.ui.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture listener for the touches an activity dispatches to its OnDispatchListeners (see
 * DispatchEvent), before its views get them; the events are in window coordinates.
 */
public abstract class DispatchGestureListener extends GestureDetector.SimpleOnGestureListener {

    private View view;

    public void setView(View view) {
        this.view = view;
    }

    /** Whether the event falls inside the view set by setView (false without one). */
    protected boolean isOnView(MotionEvent event) {
        if (view == null) return false;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = event.getX() - location[0];
        float y = event.getY() - location[1];
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }
}
