package com.zenvozo.cm_cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Catalog thumbnails as bitmaps: read from the local store, loaded from the server (together with the
 * ids given) when missing there. Null when there is none.
 */
public class PreviewManager {

    public static Bitmap obtainImage(String thumbnailId, String thumbnailIds, int maxWidth, int maxHeight) {
        if (thumbnailId == null)
            return null;
        ThumbnailManager manager = Cloud.observable.getThumbnailManager();
        try {
            ThumbnailItem item = manager.getThumbnail(thumbnailId);
            if (item == null) {
                manager.loadThumbnails(thumbnailIds, Cloud.observable.getSessionId());
                item = manager.getThumbnail(thumbnailId);
            }
            if (item == null || item.getImage() == null)
                return null;
            byte[] bytes = Base64.decode(item.getImage(), Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight)
                sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception e) {
            return null;
        }
    }
}
