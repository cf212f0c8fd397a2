// Part of the map engine stand-in: a map view's transform between map coordinates and device pixels: center,
// resolution (map units per pixel), rotation (degrees; the map direction at that azimuth points up), size, dpi.
package com.zenvozo.carrymap.sdk.internal;

import com.zenvozo.carrymap.sdk.geometry.SpatialReference;

import java.util.Map;
import java.util.WeakHashMap;

public final class Viewport {
    /** Meters in one unit of the map, by Crs.getUnits() index; a degree is taken at the equator. */
    private static final double[] METERS = {1, 1, 1000, 0.3048, 1609.344, 111319.49079327357};

    public final Crs crs;
    public final double centerX, centerY, resolution, rotation;
    public final int width, height;
    public final double dpi;

    public Viewport(Crs crs, double centerX, double centerY, double resolution, double rotation, int width, int height,
                    double dpi) {
        this.crs = crs;
        this.centerX = centerX;
        this.centerY = centerY;
        this.resolution = resolution;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    public Viewport moved(double centerX, double centerY, double resolution, double rotation) {
        return new Viewport(crs, centerX, centerY, resolution, rotation, width, height, dpi);
    }

    public Viewport resized(int width, int height) {
        return new Viewport(crs, centerX, centerY, resolution, rotation, width, height, dpi);
    }

    private static final Map<Crs, SpatialReference> references = new WeakHashMap<>();

    /** The spatial reference of the viewport's crs (unknown for none). */
    public SpatialReference spatialReference() {
        if (crs == null)
            return SpatialReference.unknown();
        synchronized (references) {
            return references.computeIfAbsent(crs, c -> new SpatialReference(Handles.put(c)));
        }
    }

    public double metersPerUnit() {
        return crs == null ? 1 : METERS[crs.getUnits()];
    }

    /** The scale denominator on the device: map meters per meter of screen. */
    public double planarScale() {
        return resolution * metersPerUnit() * dpi / 0.0254;
    }

    public double resolutionOf(double planarScale) {
        return planarScale * 0.0254 / dpi / metersPerUnit();
    }

    public float[] toDevice(double x, double y) {
        double r = Math.toRadians(rotation), dx = x - centerX, dy = y - centerY;
        double rx = dx * Math.cos(r) - dy * Math.sin(r), ry = dx * Math.sin(r) + dy * Math.cos(r);
        return new float[]{(float) (width / 2.0 + rx / resolution), (float) (height / 2.0 - ry / resolution)};
    }

    public double[] toMap(double px, double py) {
        double r = Math.toRadians(rotation);
        double rx = (px - width / 2.0) * resolution, ry = (height / 2.0 - py) * resolution;
        return new double[]{centerX + rx * Math.cos(r) + ry * Math.sin(r), centerY - rx * Math.sin(r) + ry * Math.cos(r)};
    }

    /** The map extent covering the device rectangle, as xmin, ymin, xmax, ymax. */
    public double[] extent() {
        double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        double[][] corners = {toMap(0, 0), toMap(width, 0), toMap(width, height), toMap(0, height)};
        for (double[] c : corners) {
            e[0] = Math.min(e[0], c[0]);
            e[1] = Math.min(e[1], c[1]);
            e[2] = Math.max(e[2], c[0]);
            e[3] = Math.max(e[3], c[1]);
        }
        return e;
    }

    /** The resolution at which the extent fits the device rectangle (rotation aside). */
    public double resolutionToFit(double width, double height) {
        return Math.max(width / Math.max(1, this.width), height / Math.max(1, this.height));
    }
}
