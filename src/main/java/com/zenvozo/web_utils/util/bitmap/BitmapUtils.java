package com.zenvozo.web_utils.util.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * ade's BitmapUtils under the name web code uses.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static Bitmap decodeSampled(Resources resources, int resId, BitmapSize size) {
        return com.zenvozo.ade.core.util.bitmap.BitmapUtils.decodeSampled(resources, resId, size);
    }
}
