// Stand-in for the map engine's GraphicsManager: graphics by id drawn over the map by one renderer of the map
// view's surface (at its priority), listeners, tap detection on clickable graphics and saved state.
package com.zenvozo.carrymap.sdk.map.manager.graphics;

import android.graphics.Canvas;
import android.os.Bundle;

import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Draw;
import com.zenvozo.carrymap.sdk.internal.Geodesy;
import com.zenvozo.carrymap.sdk.internal.Shape;
import com.zenvozo.carrymap.sdk.internal.Viewport;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.ObjectProvider;
import com.zenvozo.carrymap.sdk.map.manager.MapManager;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.MapViewRenderer;
import com.zenvozo.carrymap.sdk.rendering.Surface;
import com.zenvozo.carrymap.sdk.util.SDKUtils;
import com.zenvozo.carrymap.sdk.view.map.MapView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphicsManager extends MapManager {
    private static final String KEY_GRAPHICS = GraphicsManager.class.getName() + ".graphics";

    private final Map<Integer, Graphics> graphics = new LinkedHashMap<>();
    private final List<GraphicsListener> listeners = new CopyOnWriteArrayList<>();
    private final MapViewRenderer renderer;

    public GraphicsManager(MapView mapView, ObjectProvider<Surface> surfaceProvider,
                           ObjectProvider<MapController> mapControllerProvider, MapRenderer.Priority priority) {
        super(mapView);
        renderer = new MapViewRenderer(mapControllerProvider.get(), this::paint);
        renderer.setPriority(priority.value);
        surfaceProvider.get().addRenderer(renderer);
        mapView.addGraphicsManager(this);
    }

    public void addGraphicsListener(GraphicsListener listener) {
        listeners.add(listener);
    }

    public void removeGraphicsListener(GraphicsListener listener) {
        listeners.remove(listener);
    }

    public synchronized Graphics getGraphics(int id) {
        return graphics.get(id);
    }

    /** Adds the graphics, taking the place of the one of the same id. */
    public void putGraphics(Graphics item) {
        Graphics replaced;
        synchronized (this) {
            replaced = graphics.put(item.getId(), item);
        }
        for (GraphicsListener listener : listeners)
            listener.onAdded(item, replaced);
        invalidate();
    }

    /** The removed graphics, or null when there was none of the id. */
    public Graphics removeGraphics(int id) {
        Graphics removed;
        synchronized (this) {
            removed = graphics.remove(id);
        }
        if (removed != null) {
            for (GraphicsListener listener : listeners)
                listener.onRemoved(removed);
            invalidate();
        }
        return removed;
    }

    public void removeAllGraphics(List<Graphics> items) {
        for (Graphics item : items)
            removeGraphics(item.getId());
    }

    public void invalidate() {
        renderer.invalidate();
    }

    /** Draws again and tells the listeners the message. */
    public void invalidate(String message) {
        invalidate();
        for (GraphicsListener listener : listeners)
            listener.onInvalidate(message);
    }

    private synchronized List<Graphics> snapshot() {
        return new ArrayList<>(graphics.values());
    }

    private void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        for (Graphics item : snapshot()) {
            Geometry geometry = item.getGeometry();
            if (geometry == null || geometry.isEmpty())
                continue;
            Shape device = Draw.toDevice(Geometry.shapeOf(geometry), Geodesy.crs(geometry.getSpatialReference()), viewport);
            Draw.shape(canvas, device, item.getSymbol() == null ? 0 : item.getSymbol().getHandle(), viewport, 0xFF1E88E5);
        }
    }

    /** Tells the listeners of the topmost clickable graphics near the device point; false when none is there. */
    public boolean click(float x, float y, Viewport viewport) {
        double tolerance = SDKUtils.dipToPixel(24);
        List<Graphics> items = snapshot();
        for (int i = items.size() - 1; i >= 0; i--) {
            Graphics item = items.get(i);
            if (!item.isClickable() || item.getGeometry() == null || item.getGeometry().isEmpty())
                continue;
            Shape device = Draw.toDevice(Geometry.shapeOf(item.getGeometry()),
                    Geodesy.crs(item.getGeometry().getSpatialReference()), viewport);
            if (device.toJts().distance(Shape.JTS.createPoint(new org.locationtech.jts.geom.Coordinate(x, y))) <= tolerance) {
                for (GraphicsListener listener : listeners)
                    listener.onClicked(item);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_GRAPHICS, new ArrayList<>(snapshot()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null || !(savedInstanceState.getSerializable(KEY_GRAPHICS) instanceof ArrayList))
            return;
        synchronized (this) {
            graphics.clear();
            for (Graphics item : (ArrayList<Graphics>) savedInstanceState.getSerializable(KEY_GRAPHICS))
                graphics.put(item.getId(), item);
        }
        for (GraphicsListener listener : listeners)
            listener.onClear();
        invalidate();
    }
}
