// Part of the map engine stand-in: the engine's disk cache of downloaded map data (one file per key in the
// storage folder set by Native.CacheSetStorageFileName), trimmed oldest first to its maximum size.
package com.zenvozo.carrymap.sdk.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public final class TileCache {
    private static File storage;
    private static long maxSize = Long.MAX_VALUE;

    private TileCache() {
    }

    public static synchronized void setStorage(File folder) {
        storage = folder;
    }

    /** 0 means no limit. */
    public static synchronized void setMaxSize(long bytes) {
        maxSize = bytes <= 0 ? Long.MAX_VALUE : bytes;
        trim();
    }

    private static File[] files() {
        File[] files = storage == null ? null : storage.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    public static synchronized long size() {
        long total = 0;
        for (File f : files())
            total += f.length();
        return total;
    }

    public static synchronized void clear() {
        for (File f : files())
            f.delete();
    }

    private static File file(String key) {
        return new File(storage, Integer.toHexString(key.hashCode()) + "_" + key.replaceAll("[^A-Za-z0-9._-]", "_")
                .substring(0, Math.min(key.length(), 80)));
    }

    public static synchronized byte[] get(String key) {
        if (storage == null)
            return null;
        File f = file(key);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static synchronized void put(String key, byte[] data) {
        if (storage == null || (!storage.isDirectory() && !storage.mkdirs()))
            return;
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(data);
        } catch (IOException e) {
            return;
        }
        trim();
    }

    private static void trim() {
        long total = size();
        if (total <= maxSize)
            return;
        File[] files = files();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
