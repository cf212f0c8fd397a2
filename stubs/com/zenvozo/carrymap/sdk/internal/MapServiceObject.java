// Part of the map engine stand-in: the engine object behind a DynamicService: a carto Map drawn in the viewport
// (its name, spatial reference and extent are the map's) and whose layers identify their features.
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.carto.Map;
import com.zenvozo.carrymap.sdk.geometry.Envelope;

import java.util.List;

public final class MapServiceObject extends ServiceObject {
    public final Map map;

    public MapServiceObject(Map map) {
        this.map = map;
        name = map.getName();
        crs = map.getSpatialReference() == null ? null : Geodesy.crs(map.getSpatialReference());
        Envelope extent = map.getFullExtent();
        if (extent != null && !extent.isEmpty())
            fullExtent = new double[]{extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax()};
    }

    @Override
    public void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        map.paint(canvas, viewport, cancel);
    }

    @Override
    public List<ServiceFeature> identify(IdentifyRequest request) {
        return map.identify(request);
    }
}
