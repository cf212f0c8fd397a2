/*
 * Process-wide store of pending downloads keyed by enqueue id, which mirrors each add and remove
 * to a file in the app's external Temp directory. getInstance builds the single instance and loads
 * the saved list from that file. add and remove then rewrite the whole list after each change.
 * Lookups scan the list in order, either by enqueue id or by CloudSource equality, and a single
 * static lock guards both instance creation and the list operations that synchronize on it.
 */
package com.zenvozo.cm_open;

import android.content.Context;
import android.util.Pair;

import com.zenvozo.ade.core.Storage;
import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadRepository {
    private static final String STORAGE_DOWNLOADS_NAME = "StorageDownloads";
    private static final String CACHED_DIRECTORY_NAME = "Temp";
    /**
     * Shared by getInstance and the list methods, so creating the instance and changing the list
     * never overlap.
     */
    private static final Object lock = new Object();
    private static DownloadRepository instance;

    private final Storage<ArrayList<DownloadItem>> downloadingStorage;
    private ArrayList<DownloadItem> downloadItems;

    private DownloadRepository(Context context) {
        File fileDirectory = context.getExternalFilesDir(CACHED_DIRECTORY_NAME);
        downloadingStorage = new Storage<>(new File(fileDirectory, STORAGE_DOWNLOADS_NAME));
        // A null result from the stored file becomes an empty list, so later calls can iterate
        // without checks.
        downloadItems = downloadingStorage.unsafeRead();
        if (downloadItems == null) {
            downloadItems = new ArrayList<>();
        }
    }

    /**
     * Only the first call uses the context; later callers get the same instance whatever context
     * they pass.
     */
    public static DownloadRepository getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new DownloadRepository(context);
            }
        }
        return instance;
    }

    public boolean contains(long enqueue) {
        synchronized (lock) {
            for (DownloadItem item : downloadItems) {
                if (item.getEnqueue() == enqueue) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addSource(CloudSource source, long enqueue) {
        synchronized (lock) {
            // Duplicate enqueue ids are not rejected, so both entries are kept and lookups by id
            // return the one added first.
            downloadItems.add(new DownloadItem(enqueue, source));
            // The whole list is rewritten here, so the file matches memory after each add.
            downloadingStorage.unsafeWrite(downloadItems);
        }
    }

    public void remove(long enqueue) {
        DownloadItem downloadItem = getDownloadItem(enqueue);
        if (downloadItem != null) {
            synchronized (lock) {
                // Removal uses DownloadItem.equals, which compares only enqueue ids, and removes
                // the first match.
                downloadItems.remove(downloadItem);
                downloadingStorage.unsafeWrite(downloadItems);
            }
        }
    }

    private DownloadItem getDownloadItem(long enqueue) {
        synchronized (lock) {
            for (DownloadItem item : downloadItems) {
                if (item.getEnqueue() == enqueue) {
                    return item;
                }
            }
        }
        return null;
    }

    private DownloadItem getDownloadItem(CloudSource source) {
        synchronized (lock) {
            for (DownloadItem item : downloadItems) {
                // Depends on CloudSource.equals and returns the first item whose source matches.
                if (item.getSource().equals(source)) {
                    return item;
                }
            }
        }
        return null;
    }

    public CloudSource getSource(long enqueue) {
        DownloadItem downloadItem = getDownloadItem(enqueue);
        return downloadItem == null ? null : downloadItem.getSource();
    }

    public Pair<CloudSource, Boolean> getDownloadingPair(long enqueue) {
        DownloadItem downloadItem = getDownloadItem(enqueue);
        // The Boolean is the isUpdating flag captured when the item was added; the result is null
        // if no item has this id.
        return downloadItem == null ? null : new Pair<>(downloadItem.getSource(), downloadItem.isUpdating());
    }

    public Long getDownloadTask(CloudSource source) {
        DownloadItem downloadItem = getDownloadItem(source);
        return downloadItem == null ? null : downloadItem.getEnqueue();
    }

    public List<Long> getEnqueues() {
        List<Long> enqueues = new ArrayList<>();
        synchronized (lock) {
            for (DownloadItem item : downloadItems) {
                enqueues.add(item.getEnqueue());
            }
        }
        // Returns a new list, so callers can change it without affecting the repository.
        return enqueues;
    }

    public List<Pair<Long, CloudSource>> getAllSources() {
        List<Pair<Long, CloudSource>> containers = new ArrayList<>();
        synchronized (lock) {
            for (DownloadItem item : downloadItems) {
                containers.add(new Pair<>(item.getEnqueue(), item.getSource()));
            }
        }
        return containers;
    }

    public void clear() {
        synchronized (lock) {
            downloadItems.clear();
        }
        // Clears the stored file as well as the in-memory list.
        downloadingStorage.clear();
    }

    public boolean isSourceExists(CloudSource source) {
        return getDownloadItem(source) != null;
    }

    public boolean hasTasks() {
        return !downloadItems.isEmpty();
    }
}
