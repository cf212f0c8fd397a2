/*
 * Decides which actions the place list offers. Share is offered for ARC_GIS, ARC_GIS_ITEM and
 * WMS_ITEM places, and delete for any place with a non-zero creation time. Nothing is offered in
 * view mode or for items that are not places. create uses the same checks as isExist, so an item
 * reports actions exactly when create would add at least one.
 */
package com.zenvozo.cm_library_online;

import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.controls.core.action.ActionsFactory;
import com.zenvozo.carrymap.controls.core.action.model.ShareAction;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.cm_basic.DeleteAction;
import com.zenvozo.cm_icons.MapIconName;
import com.zenvozo.cm_types.Place;

public class PlaceActions implements ActionsFactory<Item> {
	
    private final boolean isViewMode;

    public PlaceActions(boolean isViewMode) {
        this.isViewMode = isViewMode;
    }

    @Override
    public boolean isExist(Item item) {
        return isExistShare(item) || isExistDelete(item);
    }

    public boolean isExistShare(Item item) {
        if (isViewMode) {
            return false;
        }
        if (item instanceof Place) {
            Place place = (Place) item;
            return place.getType() == Place.Type.ARC_GIS
                    || place.getType() == Place.Type.ARC_GIS_ITEM
                    || place.getType() == Place.Type.WMS_ITEM;
        } else {
            return false;
        }
    }

    public boolean isExistDelete(Item item) {
        // Places loaded by AGSPlaceManager carry their save timestamp here and qualify; a creation
        // time of zero means no delete action.
        return !isViewMode
                && item instanceof Place
                && ((Place) item).getCreationTime() != 0;
    }

    @Override
    public Actions create(Item item) {
        Actions actions = new Actions();
        // Items that are not places get an empty Actions, not null.
        if (!(item instanceof Place)) {
            return actions;
        }

        Place place = (Place) item;
        if (isExistShare(item)) {
        	
        	Action shareAction = new ShareAction(MapIconName.img_action_share.action()
        										, R.string.action_share);
        	
            actions.add(shareAction);
        }
        if (isExistDelete(item)) {
        	
        	Action removeAction = new DeleteAction(R.string.action_delete);
            actions.add(removeAction);
        }
        return actions;
    }
}
