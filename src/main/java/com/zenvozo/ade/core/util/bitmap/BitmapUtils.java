/*
 * Decodes bitmaps from resources or files in two passes: a bounds-only pass fills in the image's
 * size, getSampleSize turns that size and the requested size into a power-of-two sample size, and
 * a second pass decodes at that sample size.
 */
package com.zenvozo.ade.core.util.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.file.FileInput;
import com.zenvozo.ade.core.util.stream.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtils {

    /**
     * Decodes an image resource scaled down by a power of two, but not below the size.
     */
    public static Bitmap decodeSampled(Resources resources, int id, BitmapSize size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the first call returns no pixels and only sets outWidth and
        // outHeight, which getSampleSize reads.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        options.inSampleSize = getSampleSize(options, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, id, options);
    }

    /**
     * Decodes an image file scaled down by a power of two, but not below the size; null when it
     * can't be read.
     */
    public static Bitmap decodeSampled(FileInput input, BitmapSize size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Each pass opens a new stream, because the first pass reads from the stream it is given.
        decode(input, options);
        options.inSampleSize = getSampleSize(options, size);
        options.inJustDecodeBounds = false;
        return decode(input, options);
    }

    private static Bitmap decode(FileInput input, BitmapFactory.Options options) {
        InputStream stream = null;
        try {
            // The stream comes from the content resolver, so file and content URIs are both
            // handled; a failure to open gives null.
            stream = input.openInputStream(ADE.getContext());
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, including the IOException path, and close accepts null.
            StreamUtils.close(stream);
        }
    }

    private static int getSampleSize(BitmapFactory.Options options, BitmapSize size) {
        int sampleSize = 1;
        // When either requested dimension is 0 or less, the sample size stays 1 and the image is
        // decoded at full size.
        if (size.getWidth() > 0 && size.getHeight() > 0) {
            // Doubles only while both halves still reach the request: 4000x3000 asked at 1000x750
            // passes at 2 and at 4, fails at 8, so the result is 4.
            while (options.outWidth / (sampleSize * 2) >= size.getWidth()
                    && options.outHeight / (sampleSize * 2) >= size.getHeight()) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}
