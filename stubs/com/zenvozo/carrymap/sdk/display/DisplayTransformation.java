// Stand-in for the map engine's DisplayTransformation: map coordinates to device pixels and back, from the map
// position (centre), planar scale (1 : n on the device), rotation (degrees) and the device rectangle and dpi.
package com.zenvozo.carrymap.sdk.display;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.Viewport;

import java.io.Serializable;

public class DisplayTransformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private double dpi;
    private UnitConverter.LinearUnits units;
    private SpatialReference spatialReference;
    private Rect deviceRect = new Rect();
    private double x, y;
    private double planarScale = 1;
    private double rotation;

    public DisplayTransformation(int dpi, UnitConverter.LinearUnits units) {
        this.dpi = dpi;
        this.units = units;
    }

    /** The transformation of a map view's viewport (its crs, centre, resolution, rotation, size and dpi). */
    public static DisplayTransformation of(Viewport viewport) {
        DisplayTransformation t = new DisplayTransformation((int) Math.round(viewport.dpi), UnitConverter.LinearUnits.METERS);
        t.dpi = viewport.dpi;
        if (viewport.crs != null)
            t.setSpatialReference(new SpatialReference(Handles.put(viewport.crs)));
        t.deviceRect = new Rect(0, 0, viewport.width, viewport.height);
        t.x = viewport.centerX;
        t.y = viewport.centerY;
        t.rotation = viewport.rotation;
        t.setResolution(viewport.resolution);
        return t;
    }

    public double getDpi() {
        return dpi;
    }

    public void setDpi(double dpi) {
        this.dpi = dpi;
    }

    /** Device pixels in a millimetre. */
    public float getPixelsPerMm() {
        return (float) (dpi / 25.4);
    }

    public UnitConverter.LinearUnits getUnits() {
        return units;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /** Also takes the units of the spatial reference. */
    public void setSpatialReference(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
        if (spatialReference != null && spatialReference.getUnits() != UnitConverter.LinearUnits.UNKNOWN)
            units = spatialReference.getUnits();
    }

    public Rect getDeviceRect() {
        return new Rect(deviceRect);
    }

    public void setDeviceRect(Rect deviceRect) {
        this.deviceRect = new Rect(deviceRect);
    }

    /** The map point at the centre of the device rectangle. */
    public GeoPoint getPosition() {
        return new GeoPoint(x, y, spatialReference);
    }

    public void setPosition(GeoPoint position) {
        GeoPoint p = spatialReference == null ? position : position.castToProjection(spatialReference);
        x = p.x;
        y = p.y;
    }

    public double getPlanarScale() {
        return planarScale;
    }

    public void setPlanarScale(double planarScale) {
        this.planarScale = planarScale;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    private double metersPerUnit() {
        return units == null || units == UnitConverter.LinearUnits.UNKNOWN ? 1
                : UnitConverter.convertUnits(1, units, UnitConverter.LinearUnits.METERS);
    }

    /** Map units in a device pixel. */
    public double getResolution() {
        return planarScale * 0.0254 / dpi / metersPerUnit();
    }

    public void setResolution(double resolution) {
        planarScale = resolution * metersPerUnit() * dpi / 0.0254;
    }

    public double deviceToMapMeasure(float pixels) {
        return pixels * getResolution();
    }

    public float mapToDeviceMeasure(double measure) {
        return (float) (measure / getResolution());
    }

    public PointF mapToDevice(double mapX, double mapY) {
        double r = Math.toRadians(rotation), dx = (mapX - x) / getResolution(), dy = (mapY - y) / getResolution();
        return new PointF((float) (deviceRect.exactCenterX() + dx * Math.cos(r) - dy * Math.sin(r)),
                (float) (deviceRect.exactCenterY() - dx * Math.sin(r) - dy * Math.cos(r)));
    }

    /** The point (projected to this spatial reference) in device pixels. */
    public PointF mapToDevice(GeoPoint point) {
        GeoPoint p = spatialReference == null || point.getSpatialReference() == null ? point
                : point.castToProjection(spatialReference);
        return mapToDevice(p.x, p.y);
    }

    /** The device rectangle that holds the envelope. */
    public RectF mapToDevice(Envelope envelope) {
        Envelope e = spatialReference == null || envelope.getSpatialReference() == null ? envelope
                : envelope.castToProjection(spatialReference);
        PointF[] corners = {mapToDevice(e.getXMin(), e.getYMin()), mapToDevice(e.getXMax(), e.getYMin()),
                mapToDevice(e.getXMax(), e.getYMax()), mapToDevice(e.getXMin(), e.getYMax())};
        RectF rect = new RectF(corners[0].x, corners[0].y, corners[0].x, corners[0].y);
        for (PointF c : corners)
            rect.union(c.x, c.y);
        return rect;
    }

    public GeoPoint deviceToMap(float deviceX, float deviceY) {
        double r = Math.toRadians(rotation);
        double dx = (deviceX - deviceRect.exactCenterX()) * getResolution();
        double dy = (deviceRect.exactCenterY() - deviceY) * getResolution();
        return new GeoPoint(x + dx * Math.cos(r) + dy * Math.sin(r), y - dx * Math.sin(r) + dy * Math.cos(r),
                spatialReference);
    }

    public GeoPoint deviceToMap(PointF point) {
        return deviceToMap(point.x, point.y);
    }

    /** The map extent that covers the device rectangle. */
    public Envelope getVisibleBounds() {
        GeoPoint[] corners = {deviceToMap(deviceRect.left, deviceRect.top), deviceToMap(deviceRect.right, deviceRect.top),
                deviceToMap(deviceRect.right, deviceRect.bottom), deviceToMap(deviceRect.left, deviceRect.bottom)};
        double xMin = corners[0].x, yMin = corners[0].y, xMax = xMin, yMax = yMin;
        for (GeoPoint c : corners) {
            xMin = Math.min(xMin, c.x);
            yMin = Math.min(yMin, c.y);
            xMax = Math.max(xMax, c.x);
            yMax = Math.max(yMax, c.y);
        }
        return new Envelope(xMin, yMin, xMax, yMax, spatialReference);
    }

    /** The extent shown (unrotated): the device rectangle at the current position and scale. */
    public Envelope getFittedBounds() {
        double w = deviceRect.width() * getResolution() / 2, h = deviceRect.height() * getResolution() / 2;
        return new Envelope(x - w, y - h, x + w, y + h, spatialReference);
    }

    /** Centres on the envelope and sets the scale at which it just fits the device rectangle. */
    public void setFittedBounds(Envelope bounds) {
        Envelope e = spatialReference == null || bounds.getSpatialReference() == null ? bounds
                : bounds.castToProjection(spatialReference);
        x = (e.getXMin() + e.getXMax()) / 2;
        y = (e.getYMin() + e.getYMax()) / 2;
        double resolution = Math.max(e.getWidth() / Math.max(1, deviceRect.width()),
                e.getHeight() / Math.max(1, deviceRect.height()));
        if (resolution > 0)
            setResolution(resolution);
    }
}
