/*
 * Wraps deleting an item's features as an Action: the description string is resolved at
 * construction, and performing it passes the item unchanged to the handler's
 * onDeleteFeaturesAction.
 */
package com.zenvozo.carrymap.controls.core.action.model;

import android.graphics.drawable.Drawable;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;

/**
 * Deletes all features of the item. The handler must implement DeleteFeaturesAction.Handler.
 */
public class DeleteFeaturesAction extends Action {

    public interface Handler<T> extends ActionHandler {
        void onDeleteFeaturesAction(T item);
    }

    public DeleteFeaturesAction(Drawable image, int descriptionResId) {
        super(image, ADE.getString(descriptionResId));
    }

    /**
     * T is erased, so only the interface is checked here; a mismatched handler throws
     * ClassCastException and Action.perform reports false so another handler can be tried.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onPerform(ActionHandler handler, Object item) {
        ((Handler<Object>) handler).onDeleteFeaturesAction(item);
    }
}
