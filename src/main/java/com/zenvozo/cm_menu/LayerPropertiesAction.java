/*
 * Menu action that shows a layer's legend: it carries the legend icon and label, and when
 * performed it passes its argument to the handler's onLayerProperties.
 */
package com.zenvozo.cm_menu;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionHandler;
import com.zenvozo.cm_icons.SimpleIconName;

public class LayerPropertiesAction extends Action {
    public LayerPropertiesAction() {
        super(SimpleIconName.img_menu_action_legend.action(), ADE.getString(
            R.string.action_show_legend
        ));
    }

    /**
     * The handler passed in must implement Handler, or the cast throws ClassCastException.
     */
    @Override
    protected void onPerform(ActionHandler handler, Object arg) {
        ((Handler<Object>)handler).onLayerProperties(arg);
    }

    public interface Handler<Type> extends ActionHandler {
        void onLayerProperties( Type layer);
    }
}
