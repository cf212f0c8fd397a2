package com.zenvozo.ade.core.util.bitmap;

import com.zenvozo.ade.core.ADE;

/**
 * Width and height of a bitmap in pixels.
 */
public class BitmapSize {

    private final int width;
    private final int height;

    public BitmapSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A size from two dimension resources.
     */
    public static BitmapSize create(int widthId, int heightId) {
        return new BitmapSize(ADE.getDimensionPixelSize(widthId), ADE.getDimensionPixelSize(heightId));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The key with this size added, so each size of the same image is kept apart.
     */
    public String clarifyKey(String key) {
        return key + "_" + width + "x" + height;
    }
}
