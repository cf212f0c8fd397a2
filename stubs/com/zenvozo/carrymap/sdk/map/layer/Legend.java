// Stand-in for the map engine's Legend: the entries (label and symbol image) that explain a layer's drawing.
package com.zenvozo.carrymap.sdk.map.layer;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Legend<T extends Legend.Entry> extends ArrayList<T> {
    public interface Entry {
        String getLabel();

        Bitmap getBitmap(int width, int height);
    }
}
