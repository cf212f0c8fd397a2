/*
 * Builds the lists of blocks for the local file explorer and handles copy or move pastes between
 * file sources. A null path scans the root: optional project folders, then storages in view mode
 * or maps otherwise, one block per folder. Any other path yields a single untitled block. Every
 * file scan lists the children of a directory, or the file itself, skips hidden entries, deletes
 * and skips empty projects, and attaches gallery info from the current cloud catalog.
 */
package com.zenvozo.cm_catalog;

import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.ade.core.util.file.FileUtils;
import com.zenvozo.ade.core.util.file.data.FileData;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.SDCardSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_basic.AppDirectories;
import com.zenvozo.cm_cloud.Catalog;
import com.zenvozo.cm_cloud.CatalogItem;
import com.zenvozo.cm_cloud.Cloud;
import com.zenvozo.cm_open.LocalManager;
import com.zenvozo.cm_types.BasicCmfItem;
import com.zenvozo.cm_types.BasicProjectItem;
import com.zenvozo.cm_types.Block;
import com.zenvozo.cm_types.Folder;
import com.zenvozo.cm_types.GalleryInfoModel;
import com.zenvozo.cm_types.GalleryManager;
import com.zenvozo.web_utils.stream.Percent;
import com.zenvozo.web_utils.stream.ProgressHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalScanner implements Scanner, PasteScanner {

    private static final long serialVersionUID = -1624124358975937533L;

    protected final ItemFactory itemFactory;
    private boolean isShowProjects;
    private boolean isViewMode;
    /**
     * Transient, so it is null after deserialization; getLocalManager recreates it on first use.
     */
    private transient LocalManager localManager;

    public LocalScanner(ItemFactory itemFactory) {
        this.itemFactory = itemFactory;
    }

    public void setShowProjects(boolean isShowProjects) {
        this.isShowProjects = isShowProjects;
    }

    public void setViewMode(boolean isViewMode) {
        this.isViewMode = isViewMode;
    }

    protected LocalManager getLocalManager() {
        if (localManager == null)
            localManager = new LocalManager();
        return localManager;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public List<Block> scan(Source path) throws Exception {
        if (path == null)
            return scanRootFolder();
        else
            return scanSource(path);
    }

    /**
     * Each folder is scanned with its own item factory, not the scanner's field.
     */
    protected List<Block> scanRootFolder() throws Exception {
        List<Block> items = new ArrayList<>();
        LocalManager localManager = getLocalManager();
        List<Folder> publicList = new ArrayList<>();
        if (isShowProjects) {
            publicList.addAll(getLocalManager().getProjects());
        }

        publicList.addAll(isViewMode ? localManager.getStorages() : localManager.getMaps());
        for (Folder folder : publicList) {
            Block block = new Block(folder.getName(), folder, folder.getType());
            List<Item> rawItems = scanFolder(folder.getSource(), folder.getItemFactory());
            block.addAll(rawItems);
            items.add(block);
        }
        return items;
    }

    /**
     * Uses the scanner's itemFactory and always returns exactly one block, which may be empty.
     */
    protected List<Block> scanSource(Source path) throws Exception {
        List<Block> blocks = new ArrayList<>();
        Block block = new Block();
        List<Item> rawItems = scanFolder(path, itemFactory);
        block.addAll(rawItems);
        blocks.add(block);
        return blocks;
    }

    /**
     * Package-private so DataScanner can reuse it; sources that are neither file nor SD card give
     * an empty list.
     */
    List<Item> scanFolder(Source source, ItemFactory itemFactory) throws Exception {
        if (source instanceof FileSource) {
            return scanFolder((FileSource) source, itemFactory);
        }

        if (source instanceof SDCardSource) {
            return scanFolder((SDCardSource) source, itemFactory);
        }

        return Collections.emptyList();
    }

    private List<Item> scanFolder(FileSource source, ItemFactory itemFactory) throws Exception {
        File path = source.getFile();

        if (!path.exists())
            return Collections.emptyList();

        List<FileSource> items = getChildSources(source);
        List<Item> rawItems = new ArrayList<>();

        // Read once per scan; when no catalog exists, items get no gallery info.
        Catalog catalog = Cloud.observable.getCurrentValue().getExisting();

        for (FileSource item : items) {
            if (isHidden(item.getFile()))
                continue;
            Reduction.assertThreadInterrupted();
            Item rawItem = itemFactory.build(item);
            // Entries the factory cannot build come back null and are skipped.
            if (rawItem != null) {
                if (isEmptyProject(rawItem)) continue;
                if (catalog != null) {
                    setItemGalleryInfo(rawItem, catalog.getItems());
                }
                rawItems.add(rawItem);
            }
        }

        return rawItems;
    }

    /**
     * Empty project files are deleted from disk and skipped
     */
    private boolean isEmptyProject(Item it) {
        if ("prj".equals(it.getSource().getType())) {
            // Assumes every item of type "prj" is a BasicProjectItem. It returns true even when
            // the file is null or already gone, so the item is still skipped, and the result of
            // delete is ignored.
            BasicProjectItem prj = (BasicProjectItem) it;
            if (prj.isEmpty()) {
                File file = prj.getFile();
                if (file != null && file.exists())
                    file.delete();

                return true;
            }
        }
        return false;
    }

    private List<Item> scanFolder(SDCardSource source, ItemFactory itemFactory) throws Exception {
        // Only FileSource children are scanned; any other source kind is dropped.
        List<Source> sources = getLocalManager().getSDCardSources(source);
        List<Item> items = new ArrayList<>();
        for (Source s : sources) {
            if (s instanceof FileSource)
                items.addAll(scanFolder((FileSource) s, itemFactory));
        }
        return items;
    }

    /**
     * Plain files are hidden only by a leading dot. Directories are also hidden when their
     * absolute path string exactly equals one of the two app directories.
     */
    private boolean isHidden(File item) {
        if (!item.isDirectory()) {
            return item.getName().startsWith(".");
        } else {
            return item.getAbsolutePath().equals(AppDirectories.external)
                    || item.getAbsolutePath().equals(AppDirectories.myProjects)
                    || item.getName().startsWith(".");
        }
    }

    private List<FileSource> getChildSources(FileSource source) {
        final File path = source.getFile();
        List<FileSource> newSources = new ArrayList<>();
        // A plain file stands for itself, so scanning a single file yields one item.
        if (!path.isDirectory()) {
            newSources.add(source);
        } else {
            File[] content = path.listFiles();
            // listFiles returns null on an I/O error, which is treated as an empty directory.
            List<File> list = content != null ? Arrays.asList(content) : Collections.emptyList();

            for (File file : list) {
                if (!file.exists()) continue;
                // Directories get the type "directory"; files get their extension through the
                // overridable createSource.
                String type = file.isDirectory() ? "directory" : FileUtils.getExtension(file.getName());
                newSources.add(createSource(file, type));
            }
        }
        return newSources;
    }

    @Override
    public boolean isSuitable(Source source) {
        return source instanceof FileSource;
    }

    /**
     * Requires both sources to be FileSource and the object to be an existing plain file. Moving a
     * file into its own parent returns the object unchanged, while copying there produces a
     * numbered duplicate.
     */
    @Override
    public synchronized Source past(Source source, Source object, boolean isMove, final ProgressHandler<Percent> progressHandler) throws Exception {
        if (!(source instanceof FileSource) || !(object instanceof FileSource)) {
            throw new IllegalArgumentException();
        }

        FileSource sourceDirectory = (FileSource) source;
        File file = ((FileSource) object).getFile();
        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        if (file.isDirectory())
            throw new IllegalArgumentException();

        if (file.getParentFile().equals(sourceDirectory.getFile()) && isMove)
            return object;

        File toFile = getDestinationFile(sourceDirectory, object);

        // A copy streams through FileUtils.write and reports to progressHandler; a move only
        // renames, reports no progress, and turns a false renameTo result into IOException.
        if (!isMove) {
            FileUtils.write(new FileData(file), toFile, 1024, progressHandler);
        } else if (!file.renameTo(toFile)) {
            throw new IOException();
        }

        String extension = FileUtils.getExtension(toFile.getName());
        return createSource(toFile, extension);
    }

    /**
     * Picks a free file name in the destination, appending a counter if needed
     */
    private File getDestinationFile(FileSource directory, Source source) throws Exception {
        File destinationDirectory = getDestinationDirectory(directory);
        String name = source.getName();
        String ext = source.getType();
        // The source type serves as the extension. Example: if map.cmf exists, the next tries are
        // "map 2.cmf", then "map 3.cmf".
        File newFile = new File(destinationDirectory, name + '.' + ext);
        int count = 2;
        while (newFile.exists()) {
            newFile = new File(destinationDirectory, name + ' ' + count + '.' + ext);
            count++;
        }
        return newFile;
    }

    protected FileSource createSource(File file, String type) {
        return new FileSource(file, type);
    }

    /**
     * A missing destination is created with mkdirs; an existing non-directory is rejected.
     */
    private File getDestinationDirectory(FileSource folder) throws Exception {
        File destinationDirectory = folder.getFile();
        if (!destinationDirectory.exists()) {
            if (!destinationDirectory.mkdirs()) {
                throw new IOException();
            }
        } else if (!destinationDirectory.isDirectory()) {
            throw new IllegalArgumentException();
        }
        return destinationDirectory;
    }

    /**
     * Walks the catalog tree recursively, matching the item's file name against catalog item
     * names. Every match is registered with GalleryManager and set on the item, and only
     * non-matching entries are searched through their children. The cast assumes a BasicCmfItem's
     * source is a FileSource.
     */
    private void setItemGalleryInfo(Item item, List<CatalogItem> items) {
        Source source = item.getSource();
        if (!(item instanceof BasicCmfItem)) return;

        for (CatalogItem it : items) {
            if (((FileSource) source).getFile().getName().equals(it.getName())) {
                GalleryInfoModel galleryInfo = new GalleryInfoModel(it.getId(),
                        it.getTitle(),
                        it.getDetails(),
                        it.getThumbnailId(),
                        it.getEncrypted()
                );
                BasicCmfItem cmfItem = (BasicCmfItem) item;
                GalleryManager.put(cmfItem, galleryInfo);
                cmfItem.setGalleryInfo(galleryInfo);
            } else setItemGalleryInfo(item, it.getItems());
        }
    }
}
