/*
 * Wraps the navigation-target command as an Action: the description is looked up once when it is
 * built, and performing it hands the item to the handler's useAsTarget.
 */
package com.zenvozo.carrymap.controls.core.action.model;

import android.graphics.drawable.Drawable;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;

/**
 * Makes the item the navigation target. The handler must implement AddTargetAction.Handler.
 */
public class AddTargetAction extends Action {

    public interface Handler<T> extends ActionHandler {
        void useAsTarget(T data);
    }

    public AddTargetAction(Drawable image, int descriptionResId) {
        super(image, ADE.getString(descriptionResId));
    }

    /**
     * The cast checks only the Handler interface, so a handler of another kind throws
     * ClassCastException, which Action.perform turns into false.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onPerform(ActionHandler handler, Object item) {
        ((Handler<Object>) handler).useAsTarget(item);
    }
}
