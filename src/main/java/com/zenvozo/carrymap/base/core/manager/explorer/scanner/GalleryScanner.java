/*
 * Builds the explorer's list of Block groups for whichever kind of source is opened: the cloud
 * catalog root, a catalog folder, an online service or a purchase source. scan picks the path by
 * the source's runtime type. The root path chains the steps: catalog items become blocks first,
 * purchases are then merged into the first of those blocks, and the result is finally passed to
 * the inherited online-service scan. convertItems keeps catalog order, packing runs of plain items
 * into untitled blocks and turning block-flagged folders into titled blocks of their direct
 * children.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.scanner;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.base.core.Application;
import com.zenvozo.carrymap.base.core.manager.explorer.item.GalleryFolder;
import com.zenvozo.carrymap.base.core.manager.explorer.item.GalleryItem;
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.PurchaseItem;
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.source.PurchaseService;
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.source.PurchaseSource;
import com.zenvozo.carrymap.base.core.manager.explorer.purchase.source.model.PurchaseItemModel;
import com.zenvozo.carrymap.base.core.manager.explorer.source.GallerySource;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_cloud.Catalog;
import com.zenvozo.cm_cloud.CatalogItem;
import com.zenvozo.cm_cloud.Cloud;
import com.zenvozo.cm_library.BasicGalleryScanner;
import com.zenvozo.cm_types.Block;
import com.zenvozo.cm_types.OnlineServiceSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class GalleryScanner extends BasicGalleryScanner {

    private static final long serialVersionUID = 3859992760355824936L;
    /**
     * Evaluated once, when the scanner is constructed, so later brand-data changes are not seen.
     * The context must be the Application subclass, or construction fails with a
     * ClassCastException.
     */
    private final boolean isNeedPurchaseItems = !(((Application) ADE.getContext()).brandData.getMapPurchase() == null);

    public GalleryScanner(ItemFactory factory, boolean isNeedOnlineService) {
        super(factory, isNeedOnlineService);
    }

    @Override
    public List<Block> scan(Source source) throws InterruptedException {
        // A null source means the root listing and is the only path that merges purchases and
        // online services into catalog content.
        if (source == null) {
            Catalog catalog = Cloud.observable.getCurrentValue().getExisting();
            // With no current catalog the list of blocks starts empty, so any purchases end up in
            // a single new block.
            ArrayList<Block> blocks = convertItems(null, catalog == null ? Collections.emptyList() : catalog.getItems());

            if (isNeedPurchaseItems) {
                blocks = scanPurchaseItems(blocks, null);
            }
            return isNeedOnlineService() ? scanOnlineService(null, blocks) : blocks;
        } else if (source instanceof GallerySource) {
            GallerySource existingSource = (GallerySource) source;
            // A folder listing shows only its own children, with no purchases or online services
            // added.
            return convertItems(existingSource, existingSource.getChildItems());
        } else if (source instanceof OnlineServiceSource) {
            return scanOnlineService((OnlineServiceSource) source, new ArrayList<>());
        } else if (source instanceof PurchaseSource) {
            PurchaseSource purchaseSource = (PurchaseSource) source;
            return scanPurchaseItems(new ArrayList<>(), purchaseSource);

        }
        // Unknown source types produce an immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * Example: items [file A, file B, block folder F, file C] give [untitled {A, B}, block F with
     * F's children, untitled {C}]. Folders without the block flag are treated as loose items like
     * files.
     */
    private ArrayList<Block> convertItems(GallerySource parentSource, List<CatalogItem> items) {
        ArrayList<Block> result = new ArrayList<>();
        List<Item> looseItems = new ArrayList<>();
        for (CatalogItem catalogItem : items) {
            if (catalogItem == null) {
                continue;
            }
            GallerySource source = new GallerySource(catalogItem);
            Item item;
            if (source.isDirectory()) {
                GalleryFolder folder = new GalleryFolder(source);
                if (source.isBlock()) {
                    // Flushing the pending run first keeps the blocks in the same order as the
                    // catalog items.
                    if (!looseItems.isEmpty()) {
                        result.add(getNewBlock(looseItems));
                        looseItems = new ArrayList<>();
                    }
                    Block block = new Block(folder.getName(), folder, folder.getType());
                    // Only one level is expanded; children of a block folder never become blocks
                    // themselves, even if they are flagged.
                    block.addAll(convertFolderItems(catalogItem.getItems()));
                    result.add(block);
                    continue;
                }
                item = folder;
            } else {
                // Files go through the injected factory, which may return null; such items are
                // dropped.
                item = getFactory().build(source);
            }
            if (item != null) {
                looseItems.add(item);
            }
        }
        if (!looseItems.isEmpty()) {
            result.add(getNewBlock(looseItems));
        }
        return result;
    }

    private Block getNewBlock(List<Item> source) {
        Block block = new Block();
        block.addAll(source);
        return block;
    }

    /**
     * Unlike convertItems, files become GalleryItem directly instead of going through the factory,
     * and only null catalog entries are skipped.
     */
    private List<Item> convertFolderItems(List<CatalogItem> items) {
        List<Item> result = new ArrayList<>();
        for (CatalogItem catalogItem : items) {
            if (catalogItem == null) {
                continue;
            }
            GallerySource source = new GallerySource(catalogItem);
            if (source.isDirectory()) {
                result.add(new GalleryFolder(source));
            } else {
                result.add(new GalleryItem(source));
            }
        }
        return result;
    }

    /**
     * Works on a copy of the list, so the caller's list is not changed structurally. Example: an
     * empty list and a parent with three models, one of which maps to null, give one new block
     * holding two purchases.
     */
    private ArrayList<Block> scanPurchaseItems(ArrayList<Block> blocks, PurchaseSource parentSource) {
        ArrayList<Block> result = new ArrayList<>(blocks);
        // Purchases always go into the first block, so one is created when there is nothing to
        // merge into.
        if (result.isEmpty()) {
            result.add(new Block());
        }
        if (parentSource == null) {
            PurchaseService purchaseService = new PurchaseService(ADE.getContext());
            List<PurchaseItem> items = purchaseService.getPurchases();
            result.get(0).addAll(items);
        } else {
            List<PurchaseItemModel> items = parentSource.getItems();
            // A null model list leaves the blocks unchanged, apart from the empty block that may
            // have been added above.
            if (items != null) {
                List<PurchaseItem> result2 = new ArrayList<>();
                for (PurchaseItemModel item : items) {
                    PurchaseItem purchaseItem = item.mapToPurchaseItem();
                    if (purchaseItem != null) {
                        result2.add(purchaseItem);
                    }
                }
                result.get(0).addAll(result2);
            }
        }

        return result;
    }
}
