// Stand-in for the map engine's AGSLayer: a layer of an ArcGIS map service as its JSON describes it (id, name,
// parent and sub layers, default visibility), shown or hidden in the service's images.
package com.zenvozo.carrymap.sdk.services.ags.model;

import com.zenvozo.carrymap.sdk.map.layer.IVisibilityLayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AGSLayer implements IVisibilityLayer, Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int parentLayerId = -1;
    private boolean defaultVisibility = true;
    private List<Integer> subLayerIds = new ArrayList<>();
    private Boolean visible;

    public int getId() {
        return id;
    }

    public int getParentLayerId() {
        return parentLayerId;
    }

    public List<Integer> getSubLayerIds() {
        return subLayerIds != null ? subLayerIds : new ArrayList<>();
    }

    @Override
    public String getUid() {
        return "ags_layer_" + id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return "ags_layer";
    }

    @Override
    public boolean isVisible() {
        return visible != null ? visible : defaultVisibility;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
