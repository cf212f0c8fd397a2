/*
 * Wraps sharing an item as an Action: its description is resolved from a resource at construction,
 * and perform passes the item to the handler's onShare.
 */
package com.zenvozo.carrymap.controls.core.action.model;

import android.graphics.drawable.Drawable;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;

/**
 * Shares the item. The handler must implement ShareAction.Handler.
 */
public class ShareAction extends Action {

    public interface Handler<T> extends ActionHandler {
        void onShare(T item);
    }

    public ShareAction(Drawable image, int descriptionResId) {
        super(image, ADE.getString(descriptionResId));
    }

    /**
     * The cast tests only the Handler interface; a wrong handler throws ClassCastException, which
     * Action.perform catches and reports as false.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onPerform(ActionHandler handler, Object item) {
        ((Handler<Object>) handler).onShare(item);
    }
}
