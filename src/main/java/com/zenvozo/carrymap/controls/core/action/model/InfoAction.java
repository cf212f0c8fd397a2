/*
 * Wraps showing an item's information as an Action whose description comes from a string resource
 * read once, and whose perform hands the item to the handler's onShowInfo.
 */
package com.zenvozo.carrymap.controls.core.action.model;

import android.graphics.drawable.Drawable;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;

/**
 * Shows information about the item. The handler must implement InfoAction.Handler.
 */
public class InfoAction extends Action {

    public interface Handler<T> extends ActionHandler {
        void onShowInfo(T item);
    }

    public InfoAction(Drawable image, int descriptionResId) {
        super(image, ADE.getString(descriptionResId));
    }

    /**
     * Only the Handler interface is checked by this cast; a handler lacking it throws
     * ClassCastException, caught by Action.perform, which then returns false.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onPerform(ActionHandler handler, Object item) {
        ((Handler<Object>) handler).onShowInfo(item);
    }
}
