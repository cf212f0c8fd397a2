package com.zenvozo.cm_cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvozo.carrymap.sdk.SDK;

import java.io.File;
import java.io.IOException;

/**
 * Previews of catalog items: the thumbnail image, downloaded once per version into the app's cache and decoded
 * to about the size asked for.
 */
public class PreviewManager {

    /**
     * @param id  the item's thumbnail
     * @param ids the thumbnails of its folder, described by the server together when this one is still unknown
     * @return null when the thumbnail can't be had (the callers then show their placeholder)
     */
    public static Bitmap obtainImage(String id, String ids, int maxWidth, int maxHeight) {
        try {
            return load(id, ids, maxWidth, maxHeight);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap load(String id, String ids, int maxWidth, int maxHeight) throws IOException {
        ThumbnailManager manager = Cloud.observable.getThumbnailManager();
        ThumbnailItem item = manager.getThumbnail(id);
        if (item == null) {
            try {
                manager.loadThumbnails(ids, Cloud.observable.getSessionId());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            item = manager.getThumbnail(id);
        }
        File dir = new File(SDK.getContext().getCacheDir(), "thumbnails");
        dir.mkdirs();
        File file = new File(dir, id + "_" + (item == null ? "" : item.getVersion()));
        if (!file.exists()) {
            File part = new File(dir, file.getName() + ".part");
            manager.downloadThumbnail(id, part);
            if (!part.renameTo(file))
                throw new IOException(file.getPath());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
