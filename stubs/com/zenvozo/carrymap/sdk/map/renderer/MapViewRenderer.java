// Stand-in for the map engine's MapViewRenderer: a renderer of a map view's layer; made from an engine
// renderer handle, or from an engine object that draws (internal.Painter) for the view of the controller.
package com.zenvozo.carrymap.sdk.map.renderer;

import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.Painter;
import com.zenvozo.carrymap.sdk.internal.RendererObject;
import com.zenvozo.carrymap.sdk.internal.ViewController;
import com.zenvozo.carrymap.sdk.map.MapController;

public class MapViewRenderer extends MapRenderer {
    protected MapViewRenderer(long handle) {
        super(handle);
    }

    public MapViewRenderer(MapController mapController, Painter painter) {
        super(Handles.put(new RendererObject(Handles.get(mapController.getHandle(), ViewController.class), painter)));
    }

    /** What this renderer draws (for a subclass that draws itself). */
    protected void setPainter(Painter painter) {
        Handles.get(getHandle(), RendererObject.class).painter = painter;
    }
}
