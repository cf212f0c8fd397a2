/*
 * Builds the action menu for one legend layer. The choice depends on whether the layer is loaded,
 * the class of its map layer, the source type string, the base-layer flag and the lite-build flag.
 * Layer-specific actions come first, from createLoadActions; then show-all or share and
 * clear-features; and finally a delete action, which lite builds never get.
 */
package com.zenvozo.carrymap.base.core.manager.legend.action;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.base.R;
import com.zenvozo.carrymap.base.core.manager.explorer.Factories;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.controls.core.action.ActionsFactory;
import com.zenvozo.carrymap.controls.core.action.model.DeleteFeaturesAction;
import com.zenvozo.carrymap.controls.core.action.model.InfoAction;
import com.zenvozo.carrymap.controls.core.action.model.ShareAction;
import com.zenvozo.carrymap.controls.core.action.model.ZoomAction;
import com.zenvozo.carrymap.controls.core.explorer2.item.InfoItem;
import com.zenvozo.carrymap.sdk.cmf.CMMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.DeleteAction;
import com.zenvozo.cm_basic.LegendLayerImpl;
import com.zenvozo.cm_icons.MapIconName;
import com.zenvozo.cm_icons.SimpleIconName;
import com.zenvozo.cm_menu.DeleteLayerFromDevice;
import com.zenvozo.cm_menu.LayerPropertiesAction;
import com.zenvozo.cm_menu.ResetLayerVisibilityAction;
import com.zenvozo.graphic_notes.GraphicNoteLayer;
import com.zenvozo.graphic_notes.GraphicNoteShowAllAction;

public class LegendActions implements ActionsFactory<LegendLayerImpl> {
    @Override
    public Actions create(LegendLayerImpl runner) {
        Actions actions = new Actions();
        // createLoadActions needs both a map layer and a loaded layer; its own isLoad check
        // repeats part of this guard.
        if (runner.getMapLayer() != null && runner.isLoad()) {
            createLoadActions(runner, actions);
        }
        if (runner.isLoad()) {
            // Graphic note layers get show-all instead of share, and only while they have a
            // renderer; every other loaded layer gets share.
            if (runner.getMapLayer() instanceof GraphicNoteLayer) {
                if (runner.getMapLayer().getMapRenderer() != null) {
                    actions.add(new GraphicNoteShowAllAction());
                }
            } else {
                actions.add(new ShareAction(MapIconName.img_action_share.action(), R.string.action_share));
            }

            // Only loaded GeoPackage layers can have all their features cleared.
            if ("gpkg_layer".equals(runner.getSource().getType())) {
                actions.add(new DeleteFeaturesAction(SimpleIconName.img_menu_action_clear_layer.action(), R.string.action_delete_all_object));
            }
        }

        if (!ADE.getBool(R.bool.is_lite_carrymap)) {
            // Graphic note sources are removed with the device-level delete; all other sources use
            // the generic delete.
            if ("GraphicNotes".equals(runner.getSource().getType())) {
                actions.add(new DeleteLayerFromDevice());
            } else {
                actions.add(new DeleteAction(SimpleIconName.img_menu_action_remove_layer.action(), R.string.action_delete));
            }
        }

        return actions;
    }

    /**
     * Example: a loaded, non-base CMF layer of type "cmf2" with a renderer gets properties, zoom
     * to map, about map if the factory builds an InfoItem, then reset visibility.
     */
    private void createLoadActions(LegendLayerImpl layerImpl, Actions actions) {
        if (!layerImpl.isLoad()) return;

        String type = layerImpl.getSource().getType();
        MapLayer mapLayer = layerImpl.getMapLayer();

        boolean isCmf = mapLayer instanceof CMMapLayer;

        if (isCmf && !layerImpl.isBaseLayer()) {
            actions.add(new LayerPropertiesAction());
        }

        // Base and CMF layers zoom to the map, the others to the layer
        if (layerImpl.isBaseLayer() || isCmf) {
            // Zoom is offered only when the layer has a renderer, since there is otherwise nothing
            // to zoom to.
            if (mapLayer != null && mapLayer.getMapRenderer() != null) {
                actions.add(new ZoomAction(SimpleIconName.img_action_zoom.action(), R.string.action_zoom_map));
            }
        } else {
            if (mapLayer != null && mapLayer.getMapRenderer() != null) {
                actions.add(new ZoomAction(SimpleIconName.img_action_zoom.action(), R.string.action_zoom_layer));
            }
        }

        if ("gpkg_layer".equals(type)) {
            //Add this action if isn't Carrymap Lite
            if (!ADE.getBool(R.bool.is_lite_carrymap)) {
                actions.add(new InfoAction(SimpleIconName.img_menu_action_layer_properties.action(), R.string.action_show_gpkg_layer_properties));
            }
            actions.add(new LayerPropertiesAction());
        }

        // The about entry appears only when the global factory turns the source into an InfoItem;
        // base layers get the about-base-map text.
        if (Factories.global().build(layerImpl.getSource()) instanceof InfoItem) {
            if (layerImpl.isBaseLayer()) {
                actions.add(new InfoAction(SimpleIconName.img_menu_action_about_map.action(), R.string.action_show_about_base_map));
            } else {
                actions.add(new InfoAction(SimpleIconName.img_menu_action_about_map.action(), R.string.action_show_about_map));
            }
        }

        // Resetting visibility is limited to non-base "cmf2" layers.
        if ("cmf2".equals(type) && !layerImpl.isBaseLayer()) {
            actions.add(new ResetLayerVisibilityAction());
        }
    }

    @Override
    public boolean isExist(LegendLayerImpl runner) {
        return true;
    }
}
