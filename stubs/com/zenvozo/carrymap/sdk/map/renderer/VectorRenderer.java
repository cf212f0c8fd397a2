// Stand-in for the map engine's VectorRenderer: the renderer of a layer of vector features, drawn anew in the
// map's current projection (invalidate after the map was reprojected).
package com.zenvozo.carrymap.sdk.map.renderer;

import com.zenvozo.carrymap.sdk.internal.Painter;
import com.zenvozo.carrymap.sdk.map.MapController;

public class VectorRenderer extends MapViewRenderer {
    public VectorRenderer(MapController mapController, Painter painter) {
        super(mapController, painter);
    }
}
