package com.zenvozo.cm_cloud;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.cm_icons.SimpleIconName;

/**
 * Offered for downloaded items whose cloud version has changed. The handler passed in must implement
 * RefreshAction.Handler, otherwise the cast fails.
 */
public class RefreshAction extends Action {

    public interface Handler<Type extends Item> extends ActionHandler {
        void onRefresh(Type item);
    }

    public RefreshAction() {
        super(SimpleIconName.img_catalog_action_refresh.cell(), ADE.getString(R.string.action_refresh));
    }

    @Override
    protected void onPerform(ActionHandler handler, Object item) {
        ((Handler) handler).onRefresh((Item) item);
    }

}
