package com.zenvozo.ade.ui.screen.event.back;

import java.util.EventObject;

/**
 * A press of back; the source is what received it (an activity, a text field).
 */
public class BackEvent extends EventObject {

    public BackEvent(Object source) {
        super(source);
    }
}
