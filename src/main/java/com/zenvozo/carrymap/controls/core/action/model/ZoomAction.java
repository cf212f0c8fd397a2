/*
 * Wraps zooming to an item as an Action: the description string is fixed at construction, and
 * perform hands the item to the handler's onZoom.
 */
package com.zenvozo.carrymap.controls.core.action.model;

import android.graphics.drawable.Drawable;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;

/**
 * Zooms the map to the item. The handler must implement ZoomAction.Handler.
 */
public class ZoomAction extends Action {

    public interface Handler<T> extends ActionHandler {
        void onZoom(T item);
    }

    public ZoomAction(Drawable image, int descriptionResId) {
        super(image, ADE.getString(descriptionResId));
    }

    /**
     * Only the interface is checked here; a handler without it throws ClassCastException, and
     * Action.perform returns false instead.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onPerform(ActionHandler handler, Object item) {
        ((Handler<Object>) handler).onZoom(item);
    }
}
