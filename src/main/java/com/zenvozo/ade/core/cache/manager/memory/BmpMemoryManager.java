package com.zenvozo.ade.core.cache.manager.memory;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.zenvozo.ade.core.cache.manager.CacheManager;

/**
 * Bitmaps in memory, up to an eighth of the heap; the least recently used go first.
 */
public class BmpMemoryManager implements CacheManager<Bitmap> {

    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    @Override
    public Bitmap get(String key) {
        return bitmaps.get(key);
    }

    @Override
    public void put(String key, Bitmap value) {
        bitmaps.put(key, value);
    }

    @Override
    public void clear() {
        bitmaps.evictAll();
    }
}
