// Stand-in for the map engine's DynamicRenderer: the renderer of a dynamic layer: draws its service's map, and
// any maps added to it, in the map view's viewport.
package com.zenvozo.carrymap.sdk.map.renderer;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.carto.Map;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Viewport;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.service.DynamicService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DynamicRenderer extends MapViewRenderer {
    private final List<Map> maps = new CopyOnWriteArrayList<>();

    public DynamicRenderer(DynamicService service, MapController mapController) {
        super(mapController, null);
        setPainter(this::paint);
        maps.add(service.getMap());
    }

    public void addMap(Map map) {
        maps.add(map);
        invalidate();
    }

    public void removeMap(Map map) {
        maps.remove(map);
        invalidate();
    }

    private void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        for (Map map : maps)
            map.paint(canvas, viewport, cancel);
    }
}
