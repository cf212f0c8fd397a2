/*
 * Defines a menu action, shown with the delete icon's action variant and a localized forget-folder
 * label, that passes its subject to a Handler's onForgetFolder.
 */
package com.zenvozo.cm_catalog;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.group.IGroup;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.cm_icons.SimpleIconName;

public class ForgetFolderAction extends Action {

    public ForgetFolderAction() {
        super(SimpleIconName.img_action_delete.action(), ADE.getString(R.string.action_forget_folder));
    }

    /**
     * The handler and subject are cast unchecked, so a mismatched handler or a non-IGroup subject
     * throws ClassCastException.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object subject) {
        ((Handler) handler).onForgetFolder((IGroup) subject);
    }

    public interface Handler<Type extends IGroup<Item>> extends ActionHandler {
        void onForgetFolder(Type subject);
    }

}
