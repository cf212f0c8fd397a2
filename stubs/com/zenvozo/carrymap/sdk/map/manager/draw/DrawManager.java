// Stand-in for the map engine's draw manager: shows the geometry being drawn or edited over the map (with its
// symbol, and a mark on each vertex) and a pulsing mark at a chosen point, until stopped.
package com.zenvozo.carrymap.sdk.map.manager.draw;

import android.graphics.Canvas;
import android.graphics.Paint;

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
    private final MapViewRenderer renderer;
    private volatile boolean started;
    private volatile Geometry geometry;
    private volatile Symbol symbol;
    private volatile Pulsar pulsar;
    private volatile GeoPoint pulsarPoint;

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
