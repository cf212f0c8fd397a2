/*
 * Menu action that resets layer visibility, built with the reset-layer icon in cell form; when
 * performed it forwards its argument to the handler's onResetLayerVisibility.
 */
package com.zenvozo.cm_menu;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.cm_icons.SimpleIconName;

public class ResetLayerVisibilityAction extends Action {
    public ResetLayerVisibilityAction() {
        super(SimpleIconName.img_menu_action_reset_layer.cell(), ADE.getString(
            R.string.frg_legend_action_reset_layer_visibility
        ));
    }

    /**
     * The handler passed in must implement Handler, or the cast throws ClassCastException.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object arg) {
        ((Handler<Object>)handler).onResetLayerVisibility(arg);
    }

    public interface Handler<Type> extends ActionHandler {
        void onResetLayerVisibility(Type layer);
    }
}
