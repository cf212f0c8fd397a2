// Stand-in for the map engine's draw manager: shows the geometry being drawn or edited over the map (with its
// symbol, and a mark on each vertex) and a pulsing mark at a chosen point, until stopped; taps on the map and
// vertices dragged by the finger go to its listener.
package com.zenvozo.carrymap.sdk.map.manager.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Draw;
import com.zenvozo.carrymap.sdk.internal.Geodesy;
import com.zenvozo.carrymap.sdk.internal.Shape;
import com.zenvozo.carrymap.sdk.internal.Viewport;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.Pulsar;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.MapViewRenderer;
import com.zenvozo.carrymap.sdk.rendering.Surface;
import com.zenvozo.carrymap.sdk.util.SDKUtils;

import java.util.ArrayList;

public class DrawManager {
    /** What the user does to the geometry shown: taps on the map, and a vertex dragged by the finger. */
    public interface Listener {
        void onMapClick(GeoPoint point);

        /** The vertex (index over all parts) is at the point; finished when the finger lifts. */
        void onVertexMove(int index, GeoPoint point, boolean finished);
    }

    private final MapViewRenderer renderer;
    private volatile boolean started;
    private volatile Geometry geometry;
    private volatile Symbol symbol;
    private volatile Pulsar pulsar;
    private volatile GeoPoint pulsarPoint;
    private volatile Listener listener;
    private int dragIndex = -1;

    public DrawManager(Surface surface, MapController mapController) {
        renderer = new MapViewRenderer(mapController, this::paint);
        renderer.setPriority(MapRenderer.Priority.GRAPHICS.value + 1);
        surface.addRenderer(renderer);
    }

    public boolean isStarted() {
        return started;
    }

    /** Starts showing the geometry (in any spatial reference) with the symbol (null: plainly). */
    public void start(Geometry geometry, Symbol symbol) {
        this.geometry = geometry;
        this.symbol = symbol;
        started = true;
        renderer.invalidate();
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /** Shows the geometry as it is now (after points were added or moved). */
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
        renderer.invalidate();
    }

    /** Shows the pulsar at the point; a null point hides it. */
    public void setPulsar(Pulsar pulsar, GeoPoint point) {
        this.pulsar = pulsar;
        this.pulsarPoint = point;
        renderer.invalidate();
    }

    public void stop() {
        started = false;
        geometry = null;
        pulsarPoint = null;
        renderer.invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A tap on the map while drawing goes to the listener (the map view asks first). */
    public boolean click(float x, float y, Viewport viewport) {
        Listener l = listener;
        if (!started || l == null || viewport == null)
            return false;
        double[] p = viewport.toMap(x, y);
        l.onMapClick(new GeoPoint(p[0], p[1], viewport.spatialReference()));
        return true;
    }

    /** A finger put down on a vertex drags it until lifted (the map view asks first). */
    public boolean onTouch(MotionEvent event, float offsetY, Viewport viewport) {
        Listener l = listener;
        Geometry g = geometry;
        if (!started || l == null || g == null || viewport == null) {
            dragIndex = -1;
            return false;
        }
        float x = event.getX(), y = event.getY() - offsetY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragIndex = vertexAt(g, x, y, viewport);
                return dragIndex >= 0;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragIndex < 0)
                    return false;
                int index = dragIndex;
                boolean finished = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (finished)
                    dragIndex = -1;
                double[] p = viewport.toMap(x, y);
                l.onVertexMove(index, new GeoPoint(p[0], p[1], viewport.spatialReference()), finished);
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean dragging = dragIndex >= 0;
                dragIndex = -1;
                return dragging;
            default:
                return dragIndex >= 0;
        }
    }

    /** The vertex (index over all parts) within a finger's reach of the device point, or -1. */
    private int vertexAt(Geometry g, float x, float y, Viewport viewport) {
        if (g.isEmpty())
            return -1;
        Shape device = Draw.toDevice(Geometry.shapeOf(g), Geodesy.crs(g.getSpatialReference()), viewport);
        double reach = SDKUtils.dipToPixel(16), best = reach * reach;
        int index = 0, found = -1;
        for (ArrayList<double[]> part : device.parts) {
            for (double[] p : part) {
                double d = (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
                if (d <= best) {
                    best = d;
                    found = index;
                }
                index++;
            }
        }
        return found;
    }

    private void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        Geometry g = geometry;
        if (started && g != null && !g.isEmpty()) {
            Shape device = Draw.toDevice(Geometry.shapeOf(g), Geodesy.crs(g.getSpatialReference()), viewport);
            Draw.shape(canvas, device, symbol == null ? 0 : symbol.getHandle(), viewport, 0xFFE53935);
            Paint vertex = new Paint(Paint.ANTI_ALIAS_FLAG);
            float r = SDKUtils.dipToPixel(4);
            for (ArrayList<double[]> part : device.parts) {
                for (double[] p : part) {
                    vertex.setStyle(Paint.Style.FILL);
                    vertex.setColor(0xFFFFFFFF);
                    canvas.drawCircle((float) p[0], (float) p[1], r, vertex);
                    vertex.setStyle(Paint.Style.STROKE);
                    vertex.setColor(0xFFE53935);
                    canvas.drawCircle((float) p[0], (float) p[1], r, vertex);
                }
            }
        }
        Pulsar p = pulsar;
        GeoPoint at = pulsarPoint;
        if (p != null && at != null) {
            GeoPoint q = at.getSpatialReference() == null ? at : at.castToProjection(viewport.spatialReference());
            float[] xy = viewport.toDevice(q.x, q.y);
            p.draw(canvas, xy[0], xy[1]);
            renderer.invalidate();
        }
    }
}
