// Part of the map engine stand-in: the engine object behind an ImageServiceRenderer handle: draws its image
// service's visible layers, keeping the renderer's settings (quality, layer definitions, request mode).
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Canvas;

import java.util.HashMap;
import java.util.Map;

public final class ImageRendererObject extends RendererObject {
    public final ServiceObject service;
    public final int fadeout;
    public volatile int[] layerIds;
    public volatile float quality = 1;
    public volatile boolean trackingMode;
    public volatile int requestMode;
    public volatile int timeout = 100;
    /** layer id to a QueryFilter handle (a reference of its own). */
    public final Map<Integer, Long> layerDefs = new HashMap<>();

    public ImageRendererObject(ServiceObject service, ViewController controller, int fadeout) {
        super(controller, null);
        this.service = service;
        this.fadeout = fadeout;
        this.layerIds = service.layerIds();
    }

    @Override
    public void draw(Canvas canvas, Viewport viewport, Cancel cancel) {
        if (visible)
            service.paint(canvas, viewport, cancel, layerIds);
    }

    public synchronized void setLayerDef(int layerId, long queryFilter) {
        Long old = layerDefs.put(layerId, queryFilter == 0 ? null : Handles.addRef(queryFilter));
        if (old != null)
            Handles.release(old);
    }

    public synchronized void clearLayerDefs() {
        for (Long handle : layerDefs.values())
            if (handle != null)
                Handles.release(handle);
        layerDefs.clear();
    }
}
