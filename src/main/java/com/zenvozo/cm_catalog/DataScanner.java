/*
 * Splits data folders into blocks, giving each geopackage file its own GpkgBlock filled with the
 * layers scanGpkg finds, and pooling all other entries of the folder into one DATA block. The root
 * scan does this for every data folder the LocalManager reports, while scanning a single source
 * runs the same split without a Folder. The inherited scanFolder does the file listing and item
 * building, so hidden files and empty projects are dropped here as well. Pasting is narrowed to
 * geopackage sources.
 */
package com.zenvozo.cm_catalog;

import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_basic.GpkgSource;
import com.zenvozo.cm_types.Block;
import com.zenvozo.cm_types.Folder;
import com.zenvozo.cm_types.GpkgBlock;
import com.zenvozo.web_utils.stream.Percent;
import com.zenvozo.web_utils.stream.ProgressHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Scans data folders, giving each geopackage-file its own block
 */
public class DataScanner extends LocalScanner {

    private static final long serialVersionUID = -3822289785235808067L;

    public DataScanner(ItemFactory itemFactory) {
        super(itemFactory);
    }

    /**
     * Blocks keep the order of getData, each folder contributing its gpkg blocks first and then
     * its pooled block.
     */
    @Override
    protected List<Block> scanRootFolder() throws Exception {
        List<Block> blocks = new ArrayList<>();

        List<Folder> folders = getLocalManager().getData();
        for (Folder folder : folders) {
            List<Block> folderBlocks = scanFolderWithGpkg(folder.getSource(), folder);
            blocks.addAll(folderBlocks);
        }

        return blocks;
    }

    /**
     * With no Folder, block titles come from the source's own name.
     */
    @Override
    protected List<Block> scanSource(Source source) throws Exception {
        return scanFolderWithGpkg(source, null);
    }

    private List<Block> scanFolderWithGpkg(Source source, Folder folder) throws Exception {
        List<Item> rawItems = scanFolder(source, itemFactory);
        String title = folder != null ? folder.getName() : source.getName();
        List<Block> blocks = new ArrayList<>();
        // One shared block collects every non-gpkg item; it is added only after the loop, so it
        // always follows the gpkg blocks.
        Block block = new Block(title, folder, Folder.Type.DATA);
        for (Item item : rawItems) {
            // Locale.ROOT keeps the lower-casing locale-independent, so a type of "GPKG" still
            // matches "gpkg". Example: a.gpkg, b.gpkg and notes.txt give three blocks: a, b, then
            // one holding notes.txt.
            switch (item.getSource().getType().toLowerCase(Locale.ROOT)) {
                case "gpkg": {
                    String name = item.getName().toString();

                    Block gpkgBlock = new GpkgBlock(name, folder, item);
                    gpkgBlock.addAll(GpkgSource.scanGpkg(item.getSource(), getItemFactory(), true));
                    blocks.add(gpkgBlock);
                    break;
                }
                default: {
                    block.add(item);
                }
            }
        }

        // A folder holding only geopackages produces no empty trailing block.
        if (!block.isEmpty())
            blocks.add(block);
        return blocks;
    }

    /**
     * Only GpkgSource instances are accepted, unlike the FileSource check in LocalScanner.
     */
    @Override
    public boolean isSuitable(Source source) {
        return source instanceof GpkgSource;
    }

    /**
     * Only a GpkgSource can be pasted, and it is pasted into the destination source. Any other
     * object throws IllegalArgumentException.
     */
    @Override
    public synchronized Source past(Source source, Source object, boolean isMove,
                                    ProgressHandler<Percent> progressHandler) throws Exception {
        if (object instanceof GpkgSource)
            return ((GpkgSource) object).paste(source, isMove);

        throw new IllegalArgumentException();
    }

}
