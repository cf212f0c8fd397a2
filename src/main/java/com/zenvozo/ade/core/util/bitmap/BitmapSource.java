package com.zenvozo.ade.core.util.bitmap;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.task.Task;

/**
 * A bitmap to be made by a task, at a requested size (0 when the task decides).
 */
public class BitmapSource {

    public final Task<?, ?, Bitmap> task;
    private final int width;
    private final int height;

    public BitmapSource(int width, int height, Task<?, ?, Bitmap> task) {
        this.width = width;
        this.height = height;
        this.task = task;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
