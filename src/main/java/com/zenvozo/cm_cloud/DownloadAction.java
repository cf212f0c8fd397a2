/*
 * Action offered for a catalog file not yet on the device, shown with the download icon and label.
 * Performing it passes the item to the handler's onDownload.
 */
package com.zenvozo.cm_cloud;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.cm_icons.SimpleIconName;

public class DownloadAction extends Action {

    public interface Handler<Type extends Item> extends ActionHandler {
        void onDownload(DownloadAction action, Type item);
    }

    public DownloadAction() {
        super(SimpleIconName.img_catalog_action_download.cell(), ADE.getString(R.string.action_download));
    }

    /**
     * The handler must implement DownloadAction.Handler and the item must be an Item, or the casts
     * throw ClassCastException.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object item) {
        ((Handler) handler).onDownload(this, (Item) item);
    }

}
