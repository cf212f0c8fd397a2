package com.zenvozo.web_utils.util.bitmap;

/**
 * ade's BitmapSize under the name web code uses.
 */
public class BitmapSize extends com.zenvozo.ade.core.util.bitmap.BitmapSize {

    public BitmapSize(int width, int height) {
        super(width, height);
    }
}
