// Stand-in for the map engine's AGSImageLayer: a layer of an ArcGIS map service drawn by an AGSImageMapLayer;
// showing or hiding it redraws the map layer's images.
package com.zenvozo.carrymap.sdk.services.ags.image;

import com.zenvozo.carrymap.sdk.services.ags.model.AGSLayer;

public class AGSImageLayer extends AGSLayer {
    private static final long serialVersionUID = 1L;

    private final AGSLayer layer;
    private final AGSImageMapLayer mapLayer;

    AGSImageLayer(AGSLayer layer, AGSImageMapLayer mapLayer) {
        this.layer = layer;
        this.mapLayer = mapLayer;
    }

    @Override
    public int getId() {
        return layer.getId();
    }

    @Override
    public String getUid() {
        return layer.getUid();
    }

    @Override
    public String getName() {
        return layer.getName();
    }

    @Override
    public boolean isVisible() {
        return layer.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        layer.setVisible(visible);
        mapLayer.layersChanged();
    }
}
