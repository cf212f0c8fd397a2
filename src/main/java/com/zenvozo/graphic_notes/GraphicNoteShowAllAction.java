/*
 * Defines a menu action, with the layer-properties icon and the show-all label, that passes its
 * data to the handler's onGraphicNoteShowAll.
 */
package com.zenvozo.graphic_notes;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.cm_icons.SimpleIconName;

public class GraphicNoteShowAllAction extends Action {

    public GraphicNoteShowAllAction() {
        super(SimpleIconName.img_menu_action_layer_properties.action(), ADE.getString(R.string.graphic_notes_show_all));
    }

    @Override
    protected void onPerform(ActionHandler handler, Object data) {
        ((Handler) handler).onGraphicNoteShowAll(data);
    }

    /**
     * The handler given to onPerform must implement this interface, because it is cast to it
     * without a check.
     */
    public interface Handler<Type> extends ActionHandler {

        void onGraphicNoteShowAll(Type data);
    }
}
