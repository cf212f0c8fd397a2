// Stand-in for the map engine's GeoPoint: a point x, y (and z, NaN when absent) in a spatial reference.
package com.zenvozo.carrymap.sdk.geometry;

import android.location.Location;

import org.locationtech.proj4j.geodesic.Geodesic;

import java.io.Serializable;
import java.util.Objects;

public class GeoPoint implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public double x;
    public double y;
    public double z = Double.NaN;
    private SpatialReference spatialReference;

    public GeoPoint(double x, double y, SpatialReference spatialReference) {
        this.x = x;
        this.y = y;
        this.spatialReference = spatialReference;
    }

    public GeoPoint(double x, double y, double z, SpatialReference spatialReference) {
        this(x, y, spatialReference);
        this.z = z;
    }

    /** The location (WGS84 longitude, latitude and altitude) in the given spatial reference. */
    public GeoPoint(Location location, SpatialReference spatialReference) {
        this(location.getLongitude(), location.getLatitude(), SpatialReference.wgs84());
        if (location.hasAltitude())
            z = location.getAltitude();
        project(spatialReference);
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public double zOrZero() {
        return Double.isNaN(z) ? 0.0 : z;
    }

    /** Projects this point to the spatial reference in place. */
    public void project(SpatialReference target) {
        double[] xy = SpatialReference.project(this, target);
        x = xy[0];
        y = xy[1];
        if (target != null)
            spatialReference = target;
    }

    public GeoPoint castToProjection(SpatialReference target) {
        GeoPoint point = clone();
        point.project(target);
        return point;
    }

    /** Geodesic (WGS84) distance to the point, in the units. */
    public double distance(GeoPoint point, UnitConverter.LinearUnits units) {
        GeoPoint a = castToProjection(SpatialReference.wgs84());
        GeoPoint b = point.castToProjection(SpatialReference.wgs84());
        double meters = Geodesic.WGS84.Inverse(a.y, a.x, b.y, b.x).s12;
        return UnitConverter.convertUnits(meters, UnitConverter.LinearUnits.METERS, units);
    }

    public Location toLocation() {
        GeoPoint p = castToProjection(SpatialReference.wgs84());
        Location location = new Location("");
        location.setLongitude(p.x);
        location.setLatitude(p.y);
        if (!Double.isNaN(z))
            location.setAltitude(z);
        return location;
    }

    public Geometry toGeometry() {
        Geometry geometry = new Geometry(Geometry.Type.POINT, !Double.isNaN(z), false, spatialReference);
        geometry.addPoint(this);
        return geometry;
    }

    @Override
    public GeoPoint clone() {
        try {
            return (GeoPoint) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint))
            return false;
        GeoPoint p = (GeoPoint) o;
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0 && Double.compare(z, p.z) == 0
                && Objects.equals(String.valueOf(spatialReference), String.valueOf(p.spatialReference));
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "GeoPoint(" + x + ", " + y + (Double.isNaN(z) ? "" : ", " + z) + ")";
    }
}
