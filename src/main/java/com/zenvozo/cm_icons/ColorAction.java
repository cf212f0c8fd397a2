/*
 * Represents one palette color as an action: performing it hands that color to the handler's
 * onColorSelected, and its image is the layer-color drawable filled with that color.
 */
package com.zenvozo.cm_icons;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;

public class ColorAction extends Action {

    public interface Handler extends ActionHandler {
        void onColorSelected(int color);
    }

    private int color;

    public ColorAction(int color) {
        super(R.drawable.bg_layer_color, "");
        this.color = color;
    }

    /**
     * The handler must implement the nested Handler interface, or this cast fails.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object extra) {
        ((Handler) handler).onColorSelected(color);
    }

    @Override
    public Drawable getImage() {
        // Requires the bg_layer_color drawable to be a GradientDrawable.
        GradientDrawable gradientDrawable = (GradientDrawable) super.getImage();
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    public int getColor() {
        return color;
    }
}
