package com.zenvozo.carrymap.controls.core.state;

import android.graphics.drawable.Drawable;

/**
 * A state of a catalog entry (locked, expired, downloaded...), shown as an icon beside it.
 */
public class State {

    private final Drawable image;
    private final String description;

    public State(Drawable image, String description) {
        this.image = image;
        this.description = description;
    }

    public Drawable getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }
}
