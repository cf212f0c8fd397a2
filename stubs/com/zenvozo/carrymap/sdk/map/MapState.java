// Stand-in for the map engine's MapState: a snapshot of the map view's transform (center, scale, rotation,
// device size) in the map's spatial reference, with its full extent; converts map to device and back.
package com.zenvozo.carrymap.sdk.map;

import android.graphics.PointF;
import android.graphics.Rect;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.Crs;
import com.zenvozo.carrymap.sdk.internal.Viewport;

import org.locationtech.proj4j.geodesic.Geodesic;

public class MapState {
    /** The planar scale the map zooms to for a single point (a location, a found point). */
    private static final double OPTIMAL_SCALE = 5000;

    private final Viewport viewport;
    private final SpatialReference spatialReference;
    private final Envelope fullExtent;
    private final boolean checkFullExtent;

    public MapState(Viewport viewport, SpatialReference spatialReference, Envelope fullExtent, boolean checkFullExtent) {
        this.viewport = viewport;
        this.spatialReference = spatialReference;
        this.fullExtent = fullExtent;
        this.checkFullExtent = checkFullExtent;
    }

    public static double getOptimalScale() {
        return OPTIMAL_SCALE;
    }

    /** The engine transform of this state (for the map view and its renderers). */
    public Viewport getViewport() {
        return viewport;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public Envelope getFullExtent() {
        return fullExtent;
    }

    public boolean isCheckFullExtent() {
        return checkFullExtent;
    }

    public double getPlanarScale() {
        return viewport.planarScale();
    }

    /** The true scale at the center: ground meters (on the WGS84 ellipsoid) per meter of screen. */
    public double getGeodesicalScale() {
        Crs crs = viewport.crs;
        if (crs == null)
            return getPlanarScale();
        double inch = viewport.dpi;
        double[] a = viewport.toMap(viewport.width / 2.0 - inch / 2, viewport.height / 2.0);
        double[] b = viewport.toMap(viewport.width / 2.0 + inch / 2, viewport.height / 2.0);
        a = crs.project(a[0], a[1], Crs.WGS84);
        b = crs.project(b[0], b[1], Crs.WGS84);
        double meters = Geodesic.WGS84.Inverse(a[1], a[0], b[1], b[0]).s12;
        return Double.isNaN(meters) || meters <= 0 ? getPlanarScale() : meters / 0.0254;
    }

    /** Degrees; the map direction of this azimuth points up on the device. */
    public double getRotation() {
        return viewport.rotation;
    }

    public double getAzimuth() {
        return viewport.rotation;
    }

    /** Device pixels per map unit. */
    public double getResolution() {
        return 1 / viewport.resolution;
    }

    /** The map center. */
    public GeoPoint getPosition() {
        return new GeoPoint(viewport.centerX, viewport.centerY, spatialReference);
    }

    public Rect getDeviceRect() {
        return new Rect(0, 0, viewport.width, viewport.height);
    }

    /** The map extent the device shows. */
    public Envelope getFittedBounds() {
        return new Envelope(viewport.extent(), spatialReference);
    }

    /** The point (in any spatial reference) in device pixels. */
    public PointF mapToDevice(GeoPoint point) {
        GeoPoint p = point.getSpatialReference() == null ? point : point.castToProjection(spatialReference);
        float[] xy = viewport.toDevice(p.x, p.y);
        return new PointF(xy[0], xy[1]);
    }

    /** The device rectangle covering the envelope (in any spatial reference). */
    public Rect mapToDevice(Envelope envelope) {
        Envelope e = envelope.getSpatialReference() == null ? envelope : envelope.castToProjection(spatialReference);
        float[][] corners = {viewport.toDevice(e.getXMin(), e.getYMin()), viewport.toDevice(e.getXMax(), e.getYMin()),
                viewport.toDevice(e.getXMax(), e.getYMax()), viewport.toDevice(e.getXMin(), e.getYMax())};
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (float[] c : corners) {
            l = Math.min(l, c[0]);
            t = Math.min(t, c[1]);
            r = Math.max(r, c[0]);
            b = Math.max(b, c[1]);
        }
        return new Rect(Math.round(l), Math.round(t), Math.round(r), Math.round(b));
    }

    public GeoPoint deviceToMap(PointF point) {
        double[] xy = viewport.toMap(point.x, point.y);
        return new GeoPoint(xy[0], xy[1], spatialReference);
    }

    /** A length of device pixels in map units. */
    public double deviceToMapMeasure(float pixels) {
        return pixels * viewport.resolution;
    }
}
