/*
 * Defines a menu action, shown with the rename icon and a localized rename-project label, that
 * hands its subject to a Handler's onRenameProject.
 */
package com.zenvozo.cm_catalog;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.cm_icons.SimpleIconName;

public class RenameProjectAction extends Action {

    public RenameProjectAction() {
        super(SimpleIconName.img_action_rename.action(), ADE.getString(R.string.action_rename_prj));
    }

    /**
     * The subject is passed without a cast, since Handler's type parameter has no bound; only the
     * handler cast can fail.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object subject) {
        ((Handler) handler).onRenameProject(subject);
    }

    public interface Handler<Type> extends ActionHandler {
        void onRenameProject(Type subject);
    }

}
