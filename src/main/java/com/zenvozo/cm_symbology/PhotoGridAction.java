package com.zenvozo.cm_symbology;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.cm_icons.SimpleIconName;

/**
 * Action that asks for a photo to make a picture symbol; the handler gets the item the dialog was
 * shown for.
 */
public class PhotoGridAction extends Action {

    public PhotoGridAction() {
        super(SimpleIconName.img_layer_properties_choose_photo.action(), ADE.getString(R.string.frg_symbol_picture));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPerform(ActionHandler handler, Object data) {
        ((Handler<Object>) handler).onChoosePhoto(data);
    }

    public interface Handler<Type> extends ActionHandler {
        void onChoosePhoto(Type data);
    }
}
