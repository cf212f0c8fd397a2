package com.zenvozo.carrymap.controls.core.action;

import android.graphics.drawable.Drawable;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.state.State;

/**
 * A command offered in menus and dialogs: an icon with a description, performed with a handler
 * and the item it applies to.
 */
public abstract class Action extends State {

    private final int imageResId;
    private Object tag;

    public Action(Drawable image, String description) {
        super(image, description);
        this.imageResId = 0;
    }

    /**
     * The image is loaded from the resource on every getImage, so a subclass may change the
     * drawable it gets.
     */
    public Action(int imageResId, String description) {
        super(null, description);
        this.imageResId = imageResId;
    }

    @Override
    public Drawable getImage() {
        if (imageResId != 0) {
            return ADE.getDrawable(imageResId).mutate();
        }
        return super.getImage();
    }

    public boolean isEnable() {
        return true;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * False when the handler is not the kind this action needs (its onPerform cast failed), so the
     * caller can try another handler.
     */
    public boolean perform(ActionHandler handler, Object item) {
        try {
            onPerform(handler, item);
            return true;
        } catch (ClassCastException e) {
            return false;
        }
    }

    protected abstract void onPerform(ActionHandler handler, Object item);
}
