package com.zenvozo.ade.ui.gesture;

import android.view.GestureDetector;

/**
 * Gesture listener for the touches an activity dispatches to its OnDispatchListeners (see
 * DispatchEvent), before its views get them; the events are in window coordinates.
 */
public abstract class DispatchGestureListener extends GestureDetector.SimpleOnGestureListener {
}
