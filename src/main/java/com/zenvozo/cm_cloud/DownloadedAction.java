/*
 * Action shown for a catalog file already on the device, with the downloaded icon and label.
 * Performing it passes the item to the handler's onDownloaded.
 */
package com.zenvozo.cm_cloud;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.cm_icons.SimpleIconName;

public class DownloadedAction extends Action {

    public interface Handler<Type extends Item> extends ActionHandler {
        void onDownloaded(DownloadedAction action, Type item);
    }

    public DownloadedAction() {
        super(SimpleIconName.img_catalog_action_downloaded.cell(), ADE.getString(R.string.action_downloaded));
    }

    /**
     * The handler must implement DownloadedAction.Handler and the item must be an Item, or the
     * casts throw ClassCastException.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object item) {
        ((Handler) handler).onDownloaded(this, (Item) item);
    }

}
