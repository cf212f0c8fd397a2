/*
 * Stores bitmaps as PNG files in one directory and reads them back, one file per key, as a disk
 * CacheManager. get and put both derive the file from the key through getFile, so a given key
 * always maps to the same file. clear deletes each entry listed in the directory.
 */
package com.zenvozo.ade.core.cache.manager.disk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvozo.ade.core.cache.manager.CacheManager;
import com.zenvozo.ade.core.util.file.FileUtils;
import com.zenvozo.ade.core.util.stream.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps as PNG files in a directory, one file per key (named by the key's MD5).
 */
public class BmpDiskManager implements CacheManager<Bitmap> {

    private final File directory;

    public BmpDiskManager(Context context, String directory) {
        this.directory = new File(directory);
    }

    @Override
    public Bitmap get(String key) {
        File file = getFile(key);
        // A missing file gives null, as a cache does for a key it does not hold;
        // BitmapFactory.decodeFile also returns null for a file it cannot decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    @Override
    public void put(String key, Bitmap value) {
        // mkdirs creates the directory on the first put; if that fails, opening the stream throws
        // an IOException and the value is simply not cached.
        directory.mkdirs();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(getFile(key));
            // The quality 100 has no effect, because PNG is lossless.
            value.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (IOException e) {
            // the value is just not cached
        } finally {
            // Runs in finally so the file is closed even when compress fails; it gets null when
            // the stream could not be opened.
            StreamUtils.close(outputStream);
        }
    }

    @Override
    public void clear() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                FileUtils.deleteFile(file);
            }
        }
    }

    private File getFile(String key) {
        try {
            // Formats the MD5 of the UTF-8 key as 32 hex digits with leading zeros, so every key
            // gives a fixed-length file name; a digest whose first byte is 0x0a gives a name
            // starting with 0a.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(directory, String.format("%032x.png", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
