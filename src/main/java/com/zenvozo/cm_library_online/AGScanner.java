/*
 * Lists the contents of an ArcGIS server node for the catalog. scan connects the given AGSource,
 * expands it into child sources, turns each into an Item through the injected ItemFactory, and
 * returns a single name-sorted Block. A node that is not a directory yields only itself, so
 * scanning a service shows that one entry.
 */
package com.zenvozo.cm_library_online;

import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.sdk.services.ags.AGS;
import com.zenvozo.cm_catalog.Scanner;
import com.zenvozo.cm_types.AGSource;
import com.zenvozo.cm_types.Block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * PlaceFragment passes instances in fragment arguments via putSerializable, so its fields must
 * stay serializable.
 */
public class AGScanner implements Scanner {

    private static final long serialVersionUID = -3478047016640969190L;
    
    private final ItemFactory itemFactory;

    public AGScanner(ItemFactory itemFactory) {
        this.itemFactory = itemFactory;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public List<Block> scan(Source source) throws Exception {
        if (!(source instanceof AGSource)) {
            // Any other source type produces an empty list rather than an error.
            return Collections.emptyList();
        }

        AGSource agSource = (AGSource) source;
        // connect runs before getChildSources, which reads getAGS() from the connected source.
        agSource.connect();

        List<AGSource> sources = getChildSources(agSource);

        List<Block> scannedItems = new ArrayList<Block>();
        Block block = new Block();

        for (AGSource childSource : sources) {
            Reduction.assertThreadInterrupted();
            Item item = itemFactory.build(childSource);
            // Sources the factory cannot turn into an item are skipped.
            if (item != null) {
                block.add(item);
            }
        }
        Collections.sort(block.getAll(), new Item.NameComparator());

        scannedItems.add(block);
        return scannedItems;
    }

    private List<AGSource> getChildSources(AGSource agSource) {
        AGS ags = agSource.getAGS();
        List<AGSource> sources = new ArrayList<AGSource>();
        if (!ags.isDirectory()) {
            sources.add(agSource);
            return sources;
        }
        // Subdirectories are added first, tagged "directory", then map services tagged "ags"; scan
        // sorts the built items by name afterwards.
        for (String directory : ags.getDirectories()) {
            sources.add(new AGSource(directory, "directory"));
        }

        for (String mapService : ags.getMapServices()) {
            sources.add(new AGSource(mapService, "ags"));
        }
        return sources;
    }
}
