// Stand-in for the map engine's Layers: the layers of a map or group, the first drawn at the bottom.
package com.zenvozo.carrymap.sdk.carto;

import java.util.ArrayList;

public class Layers extends ArrayList<Layer> {
    private static final long serialVersionUID = 1L;

    public ArrayList<Layer> toArrayList() {
        return new ArrayList<>(this);
    }

    /** The layer of the number, searched through groups too; null if none. */
    public Layer findById(int id) {
        for (Layer layer : this) {
            if (layer.getId() == id)
                return layer;
            if (layer instanceof GroupLayer) {
                Layer found = ((GroupLayer) layer).getLayers().findById(id);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
