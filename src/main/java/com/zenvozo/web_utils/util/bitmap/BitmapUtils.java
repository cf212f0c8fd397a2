package com.zenvozo.web_utils.util.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes a drawable resource at the largest power-of-two reduction that still covers size,
     * so a big image is never loaded whole for a small preview.
     */
    public static Bitmap decodeSampled(Resources resources, int resId, BitmapSize size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    private static int sampleSize(int width, int height, BitmapSize size) {
        int sample = 1;
        if (size.getWidth() <= 0 || size.getHeight() <= 0) return sample;
        while (width / (sample * 2) >= size.getWidth() && height / (sample * 2) >= size.getHeight()) {
            sample *= 2;
        }
        return sample;
    }
}
