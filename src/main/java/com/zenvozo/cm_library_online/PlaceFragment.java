/*
 * Explorer screen listing the stored online places, supplied by its scanner as one block. A click
 * opens ArcGIS or WMS items through CMOpen, or descends into an ArcGIS folder with an AGScanner.
 * The floating add button starts ServiceActivity with the names of existing ArcGIS places, and any
 * returning activity triggers a refresh. Share and delete come from PlaceActions. Delete asks for
 * confirmation, removes the stored record through AGSPlaceManager, then removes the item from the
 * visible block; deleteItem holds the place awaiting confirmation.
 */
package com.zenvozo.cm_library_online;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.util.AndroidUtils;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionsFactory;
import com.zenvozo.carrymap.controls.core.action.model.ShareAction;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.cm_basic.AppReview;
import com.zenvozo.cm_basic.CurrentMapData;
import com.zenvozo.cm_basic.DeleteAction;
import com.zenvozo.cm_catalog.CMCatalog;
import com.zenvozo.cm_library.ExplorerFragment;
import com.zenvozo.cm_library.ItemsFragment;
import com.zenvozo.cm_open.CMOpen;
import com.zenvozo.cm_types.AGItem;
import com.zenvozo.cm_types.Block;
import com.zenvozo.cm_types.Place;
import com.zenvozo.cm_types.WMSItem;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Layout(layoutName = "frg_place", optionsMenuName = "frg_explorer")
public class PlaceFragment extends ExplorerFragment
        implements ShareAction.Handler<Place>, DeleteAction.Handler<Place> {

    /**
     * Request code for ServiceActivity; onActivityResult does not check it.
     */
    private static final int ADD_SERVICE_RESULT = 567;
    private AGSPlaceManager agsPlaceManager;
    private FloatingActionButton addFloatingButton;
    /**
     * The place awaiting delete confirmation; reset to null once the dialog returns a result.
     */
    private Place deleteItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        agsPlaceManager = new AGSPlaceManager();
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
        addFloatingButton = (FloatingActionButton) findViewById(R.id.frg_place_fam_add_place);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);
        // In view mode the add button is hidden, matching PlaceActions, which offers no actions in
        // that mode.
        if (isViewMode()) {
            addFloatingButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();
        addFloatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // resetSearch runs before the adapter collection is read below.
                resetSearch();

                ArrayList<String> strings = new ArrayList<String>();

                List<?> collection = getContentAdapter().getCollection();
                // Only the first block is read, which is the single block PlaceScanner produces;
                // an empty collection sends an empty name list.
                if (!collection.isEmpty()) {
                    Block block = (Block) collection.get(0);
                    // Only ARC_GIS and ARC_GIS_ITEM names are collected; WMS item names are not
                    // passed on.
                    List<Item> agsPlaces = agsPlaceManager.getAGSPlaces(block.getAll());
                    for (Item ags : agsPlaces) {
                        strings.add(ags.getName().toString());
                    }
                }

                Intent intent = new Intent(getActivity(), ServiceActivity.class);
                intent.putExtra(ServiceActivity.KEY_INTENT_PLACE_NAMES, strings);
                startActivityForResult(intent, ADD_SERVICE_RESULT, com.zenvozo.ade.R.anim.act_slide_in_left,
                        com.zenvozo.ade.R.anim.act_slide_out_left);
            }
        });
    }

    @Override
    protected void onPostSetListeners(Bundle savedInstanceState) {
        super.onPostSetListeners(savedInstanceState);
        // If deleteItem is still set when listeners are attached again, the confirmation dialog is
        // shown again for that place.
        if (deleteItem != null) {
            onDelete(deleteItem);
        }
    }

    @Override
    protected ActionsFactory<Item> getActionsFactory() {
        return new PlaceActions(isViewMode());
    }

    @Override
    protected void onItemClick(Item item) {
        // The cast relies on every listed item being a Place, which holds for the block built by
        // PlaceScanner.
        Place place = (Place) item;
        CMOpen.Input input = new CMOpen.Input(null, getNavigation().isAddMode(), getNavigation().isAddBasemapMode(),
                getDialogsController(), this);

        // ARC_GIS_ITEM and WMS_ITEM places are rebuilt as layer items from their source and opened
        // directly; any other type, such as ARC_GIS, is browsed as a folder.
        if (place.getType() == Place.Type.ARC_GIS_ITEM) {
            Item agItem = new AGItem.Builder().build(place.getSource());
            CMOpen.controller.openItems(Collections.singletonList((LayerItem) agItem), input);
        } else if (place.getType() == Place.Type.WMS_ITEM) {
            Item wmsItem = new WMSItem.Builder().build(place.getSource());
            CMOpen.controller.openItems(Collections.singletonList((LayerItem) wmsItem), input);
        } else {
            openDirectory(place);
        }
    }

    /**
     * Pushes an ItemsFragment for the folder, with its name as caption, its source, the current
     * map data and an AGScanner that reuses this screen's item factory, so nested folders are
     * scanned the same way.
     */
    private void openDirectory(Place place) {
        ItemFactory itemFactory = getScanner().getItemFactory();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_BUNDLE_CAPTION, place.getName());
        arguments.putSerializable(KEY_BUNDLE_SOURCE, place.getSource());

        CurrentMapData.Companion.getSerializer().serialize(currentMapData, arguments);

        arguments.putSerializable(KEY_BUNDLE_SCANNER, new AGScanner(itemFactory));
        getNavigation().setFragment(ItemsFragment.class, arguments);
    }

    @Override
    public void onActionClick(Item item, Action action) {
        // The action receives this fragment, which implements the ShareAction and DeleteAction
        // handlers called below.
        action.perform(this, item);
    }

    @Override
    public void onShare(Place item) {
        // Shares the source pointer through the system chooser, then reports a share event to
        // AppReview.
        startActivity(Intent.createChooser(AndroidUtils.share(item.getSource().getPointer()),
                getString(R.string.msg_choose_application)));

        AppReview.INSTANCE.onShareDataEvent(getCastActivity());
    }

    @Override
    public void onDelete(Place item) {
        // Kept in a field so the listener and a later onPostSetListeners see the same pending
        // place.
        deleteItem = item;
        Message message = new Message(R.string.header_attention, R.string.msg_delete_service_file);

        InfoDialog dialog = new InfoDialog(getCastActivity());
        dialog.setResultListener(new ResultListener() {
            @Override
            public boolean onResult(Dialog dialog) {
                // Storage and list change only when the dialog result equals -1 and a stored
                // record actually existed; otherwise the dialog just closes.
                if (dialog.getResult() == -1 && agsPlaceManager.deleteAGS(deleteItem)) {
                    // Walks the blocks and removes the place from the first block containing it,
                    // notifying the adapter once.
                    for (int i = 0; i < getContentAdapter().getCollection().size(); i++) {
                        Block block = (Block) getContentAdapter().getGroup(i);
                        if (block.contains(deleteItem)) {
                            block.remove(deleteItem);
                            getContentAdapter().notifyDataSetChanged();
                            break;
                        }
                    }
                    // A successful delete also empties DBNameVersionManager's local map.
                    new DBNameVersionManager().clear();
                }
                // Cleared on every result, so the dialog is not shown again on the next listener
                // setup.
                deleteItem = null;
                return true;
            }
        });

        dialog.show(message, new String[]{getString(R.string.dlg_btn_cancel), getString(R.string.dlg_btn_ok)});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after any returning activity, whatever the request code or result, so newly
        // saved places appear.
        refresh();
    }

    @Override
    public void onDestroyView() {
        // Drops the view reference; onFindViews assigns a new one when the view is recreated.
        addFloatingButton = null;
        super.onDestroyView();
    }

    @Override
    public CMCatalog.IViewHandler getHandler() {
        return null;
    }
}
