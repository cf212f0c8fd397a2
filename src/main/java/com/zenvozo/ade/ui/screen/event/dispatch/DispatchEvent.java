package com.zenvozo.ade.ui.screen.event.dispatch;

import android.view.MotionEvent;

import java.util.EventObject;

/**
 * A touch as the activity receives it, before its views do.
 */
public class DispatchEvent extends EventObject {

    private final MotionEvent motionEvent;

    public DispatchEvent(Object source, MotionEvent motionEvent) {
        super(source);
        this.motionEvent = motionEvent;
    }

    public MotionEvent getMotionEvent() {
        return motionEvent;
    }
}
