/*
 * Chooses the actions offered for a block. Custom folders can be forgotten, data blocks that are
 * not directories can be shared or deleted from the device, and autosaved-project folders can be
 * cleared. isExist returns true exactly when create would add at least one action.
 */
package com.zenvozo.cm_catalog;

import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.controls.core.action.ActionsFactory;
import com.zenvozo.carrymap.controls.core.action.model.ShareAction;
import com.zenvozo.cm_basic.DeleteAction;
import com.zenvozo.cm_icons.MapIconName;
import com.zenvozo.cm_types.Block;
import com.zenvozo.cm_types.Folder;

public class GroupActions implements ActionsFactory<Block> {

    /**
     * && binds tighter than ||, so this reads: custom folder, or autosaved projects, or (data and
     * not a directory).
     */
    @Override
    public boolean isExist(Block subject) {
        return subject.isCustomFolder() || Folder.Type.AUTOSAVED_PROJECTS.equals(subject.getType()) ||
                Folder.Type.DATA.equals(subject.getType()) && !subject.isDirectory();
    }

    @Override
    public Actions create(Block subject) {
        Actions actions = new Actions();
        Folder.Type type = subject.getType();

        if (subject.isCustomFolder())
            actions.add(new ForgetFolderAction());
        // The checks are independent of the custom-folder one, so a custom data file gets forget,
        // share and delete together.
        if (Folder.Type.DATA.equals(type) && !subject.isDirectory()) {
            actions.add(new ShareAction(MapIconName.img_action_share.action(), R.string.action_share));
            actions.add(new DeleteAction(R.string.action_delete_from_device));
        } else if (Folder.Type.AUTOSAVED_PROJECTS.equals(type))
            actions.add(new ClearFolderAction());

        return actions;
    }
}
