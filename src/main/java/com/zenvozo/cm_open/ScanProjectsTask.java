/*
 * Finds project files for a given layer on a new background thread and reports the result through
 * a Callback posted via MainThread. It asks LocalManager for the project folders and lists each
 * FileSource directory. For each subdirectory that holds a .prj file of the same name, it builds a
 * BasicProjectItem with the shared all-projects factory and keeps only those whose description
 * contains the layer's name. cancel sets a volatile flag that the worker checks between steps, and
 * a run ends by posting onCanceled, onLoaded or onFailed.
 */
package com.zenvozo.cm_open;

import com.zenvozo.ade.core.util.file.FileUtils;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_types.BasicProjectItem;
import com.zenvozo.cm_types.CMTypes;
import com.zenvozo.cm_types.Folder;
import com.zenvozo.threading.MainThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class ScanProjectsTask {
    public interface Callback {
        void onCanceled();
        void onLoaded(final List<BasicProjectItem> projectItems);
        void onFailed();
    }

    private LayerItem item;
    private LocalManager localManager;
    private ItemFactory itemFactory;
    /**
     * cancel writes this flag from the caller's thread and the worker reads it, hence volatile.
     */
    private volatile boolean isCanceled;

    public ScanProjectsTask(LayerItem item) {
        this.item = item;
        this.localManager = new LocalManager();
        this.itemFactory = CMTypes.shared.getFactories().getAllProjects();
    }

    public void execute(final Callback callback) {
        // The flag is reset at each start, so a cancel made before execute has no effect.
        isCanceled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<BasicProjectItem> projectItems = new ArrayList<>();
                try {
                    List<Folder> allProjects = localManager.getProjects();
                    if (isCanceled) {
                        onCancelled(callback);
                        return;
                    }

                    for (Folder folder : allProjects) {
                        // The flag is checked only between folders and after each scan, so a
                        // folder scan already running finishes first.
                        if (isCanceled) {
                            onCancelled(callback);
                            return;
                        }
                        // A failure inside one folder drops only that folder's items, and the loop
                        // moves on to the next folder.
                        try {
                            List<BasicProjectItem> items = scanFolder(folder.getSource());
                            if (isCanceled) {
                                onCancelled(callback);
                                return;
                            }
                            projectItems.addAll(items);
                        } catch (Exception ex) {
                        }
                    }
                    if (isCanceled) {
                        onCancelled(callback);
                        return;
                    }

                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(projectItems);
                        }
                    };
                    MainThread.getInstance().post(runnable);
                } catch (Exception ex) {
                    MainThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed();
                        }
                    });
                }
            }
        }).start();
    }

    public void cancel() {
        isCanceled = true;
    }

    private void onCancelled(final Callback callback) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onCanceled();
            }
        };
        MainThread.getInstance().post(runnable);
    }

    private List<BasicProjectItem> scanFolder(Source source) {
        // Non-file sources and missing directories give no items instead of an error.
        if (!(source instanceof FileSource)) {
            return Collections.emptyList();
        }
        FileSource source1 = (FileSource) source;
        if (!source1.getFile().exists()) {
            return Collections.emptyList();
        } else {
            return getProjectItems(source1);
        }
    }

    private List<BasicProjectItem> getProjectItems(FileSource fileSource) {
        List<BasicProjectItem> result = new ArrayList<>();
        File directory = fileSource.getFile();
        File[] files = directory.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and that case is treated
        // as empty.
        List<File> fileList = files != null ? Arrays.asList(files) : Collections.<File>emptyList();
        for (File file : fileList) {
            if (!file.exists() || !file.isDirectory()) {
                continue;
            }

            // A project is a directory D that holds D/D.prj; for example, Survey/Survey.prj is
            // accepted but Survey/other.prj is not.
            File subFile = new File(file, file.getName() + ".prj");
            if (!subFile.exists()) {
                continue;
            }

            FileSource subFileSource = new FileSource(subFile, FileUtils.getExtension(subFile.getName()));
            // A factory result that is not a BasicProjectItem throws here, and the per-folder
            // catch then skips the whole folder.
            BasicProjectItem item1 = (BasicProjectItem) itemFactory.build(subFileSource);
            if (item1 != null) {
                // A plain substring match of the description text against the name of the layer
                // passed to the constructor.
                if (item1.getDescription().toString().contains(item.getName())) {
                    result.add(item1);
                }
            }
        }
        return result;
    }
}
