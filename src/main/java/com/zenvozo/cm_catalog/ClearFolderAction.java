/*
 * Defines a menu action, shown with the delete icon's cell variant and a localized clear-folder
 * label, that hands its subject to a Handler's onClearFolder when performed.
 */
package com.zenvozo.cm_catalog;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.group.IGroup;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.cm_icons.SimpleIconName;

public class ClearFolderAction extends Action {

    public ClearFolderAction() {
        super(SimpleIconName.img_action_delete.cell(), ADE.getString(R.string.action_clear_folder));
    }

    /**
     * Both casts are unchecked, so a handler that does not implement Handler, or a subject that is
     * not an IGroup, fails with ClassCastException.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object subject) {
        ((Handler) handler).onClearFolder((IGroup) subject);
    }

    public interface Handler<Type extends IGroup<Item>> extends ActionHandler {
        void onClearFolder(Type subject);
    }

}
