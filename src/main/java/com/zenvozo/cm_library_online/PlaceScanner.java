/*
 * Catalog scanner for the top-level place list. It ignores the requested source and returns one
 * block holding every place stored by AGSPlaceManager, already sorted by time. It travels as a
 * Serializable in fragment arguments.
 */
package com.zenvozo.cm_library_online;

import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_catalog.Scanner;
import com.zenvozo.cm_types.Block;
import com.zenvozo.cm_types.Place;

import java.util.ArrayList;
import java.util.List;

public class PlaceScanner implements Scanner {

    private static final long serialVersionUID = 6139031122789104584L;
	
	/**
	 * Transient, so it is not serialized with the scanner; getAGSPlaceManager recreates it on
	 * first use after deserialization.
	 */
	private transient AGSPlaceManager agsPlaceManager;
    private final ItemFactory itemFactory;

    public PlaceScanner(ItemFactory itemFactory) {
        this.itemFactory = itemFactory;
    }

    private AGSPlaceManager getAGSPlaceManager() {
        if (agsPlaceManager == null) {
            agsPlaceManager = new AGSPlaceManager();
        }
        return agsPlaceManager;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public List<Block> scan(Source source) throws Exception {
        // Reading through getAGS also prunes broken or vanished records, and it can throw
        // InterruptedException out of scan.
        List<Place> ags = getAGSPlaceManager().getAGS();

        List<Block> scannedItems = new ArrayList<Block>();
        Block block = new Block();
        block.addAll(ags);
        scannedItems.add(block);
        return scannedItems;
    }
}
