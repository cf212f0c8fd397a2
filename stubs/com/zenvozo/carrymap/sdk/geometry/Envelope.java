// Stand-in for the map engine's Envelope: a rectangle xmin, ymin, xmax, ymax in a spatial reference.
package com.zenvozo.carrymap.sdk.geometry;

import java.io.Serializable;

public class Envelope implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private double xMin, yMin, xMax, yMax;
    private SpatialReference spatialReference;

    public Envelope(double xMin, double yMin, double xMax, double yMax, SpatialReference spatialReference) {
        this.xMin = Math.min(xMin, xMax);
        this.yMin = Math.min(yMin, yMax);
        this.xMax = Math.max(xMin, xMax);
        this.yMax = Math.max(yMin, yMax);
        this.spatialReference = spatialReference;
    }

    /** From {xmin, ymin, xmax, ymax}. */
    public Envelope(double[] xyxy, SpatialReference spatialReference) {
        this(xyxy[0], xyxy[1], xyxy[2], xyxy[3], spatialReference);
    }

    public Envelope(GeoPoint corner1, GeoPoint corner2, SpatialReference spatialReference) {
        this(corners(corner1, corner2, spatialReference), spatialReference);
    }

    private static double[] corners(GeoPoint corner1, GeoPoint corner2, SpatialReference spatialReference) {
        GeoPoint a = corner1.castToProjection(spatialReference), b = corner2.castToProjection(spatialReference);
        return new double[]{a.x, a.y, b.x, b.y};
    }

    /** The whole world in WGS84. */
    public static Envelope world() {
        return new Envelope(-180, -90, 180, 90, SpatialReference.wgs84());
    }

    public static Envelope empty() {
        Envelope envelope = new Envelope(0, 0, 0, 0, SpatialReference.unknown());
        envelope.xMin = envelope.yMin = envelope.xMax = envelope.yMax = Double.NaN;
        return envelope;
    }

    public boolean isEmpty() {
        return Double.isNaN(xMin) || Double.isNaN(yMin) || Double.isNaN(xMax) || Double.isNaN(yMax);
    }

    public double getXMin() {
        return xMin;
    }

    public double getYMin() {
        return yMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMax() {
        return yMax;
    }

    public double getWidth() {
        return xMax - xMin;
    }

    public double getHeight() {
        return yMax - yMin;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public GeoPoint getCenter() {
        return new GeoPoint((xMin + xMax) / 2, (yMin + yMax) / 2, spatialReference);
    }

    /** Whether the point (projected to this envelope's spatial reference) lies inside or on its border. */
    public boolean contains(GeoPoint point) {
        if (isEmpty() || point == null)
            return false;
        GeoPoint p = point.getSpatialReference() == null || getSpatialReference() == null ? point
                : point.castToProjection(getSpatialReference());
        return p.x >= getXMin() && p.x <= getXMax() && p.y >= getYMin() && p.y <= getYMax();
    }

    /** Projects this envelope to the spatial reference in place (the extent of its outline there). */
    public void project(SpatialReference target) {
        Envelope projected = castToProjection(target);
        xMin = projected.xMin;
        yMin = projected.yMin;
        xMax = projected.xMax;
        yMax = projected.yMax;
        spatialReference = projected.spatialReference;
    }

    /** The extent of this envelope's outline in the spatial reference. */
    public Envelope castToProjection(SpatialReference target) {
        if (spatialReference == null || target == null)
            return new Envelope(xMin, yMin, xMax, yMax, target);
        Envelope result = new Envelope(SpatialReference.project(this, target), target);
        return result;
    }

    @Override
    public Envelope clone() {
        try {
            return (Envelope) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "Envelope(" + xMin + ", " + yMin + ", " + xMax + ", " + yMax + ")";
    }
}
