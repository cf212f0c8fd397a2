// Part of the map engine stand-in: measures on the WGS84 ellipsoid (lengths by geodesics, areas and
// distances in local equal-area and equidistant projections) for TopologicalOperator and the calculators.
package com.zenvozo.carrymap.sdk.internal;

import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.proj4j.geodesic.Geodesic;

import java.util.ArrayList;

public final class Geodesy {
    private Geodesy() {
    }

    /** The shape in WGS84, or null when the geometry's spatial reference is unknown. */
    public static Shape wgs84(Geometry geometry) {
        Crs crs = crs(geometry.getSpatialReference());
        if (crs == null)
            return null;
        Shape shape = Geometry.shapeOf(geometry).copy();
        shape.projectInPlace(crs, Crs.WGS84);
        return shape;
    }

    public static Crs crs(SpatialReference sr) {
        return sr == null || sr.isUnknown() ? null : Handles.get(sr.getHandle(), Crs.class);
    }

    /** Length in meters (polygons: their perimeter); planar length when the reference is unknown. */
    public static double length(Geometry geometry) {
        Shape shape = wgs84(geometry);
        if (shape == null)
            return Geometry.shapeOf(geometry).toJts().getLength();
        double total = 0;
        for (ArrayList<double[]> part : shape.parts) {
            int n = part.size();
            int segments = shape.type == Shape.POLYGON ? n : n - 1;
            for (int i = 0; i < segments; i++) {
                double[] a = part.get(i), b = part.get((i + 1) % n);
                total += Geodesic.WGS84.Inverse(a[1], a[0], b[1], b[0]).s12;
            }
        }
        return total;
    }

    /** Area in square meters of a polygon; planar area when the reference is unknown. */
    public static double area(Geometry geometry) {
        Shape shape = wgs84(geometry);
        if (shape == null)
            return Geometry.shapeOf(geometry).toJts().getArea();
        if (shape.type != Shape.POLYGON || shape.pointCount() == 0)
            return 0;
        double[] e = shape.extent();
        Crs laea = Crs.local("+proj=laea +lat_0=" + (e[1] + e[3]) / 2 + " +lon_0=" + (e[0] + e[2]) / 2
                + " +x_0=0 +y_0=0 +ellps=WGS84 +units=m +no_defs");
        shape.projectInPlace(Crs.WGS84, laea);
        return shape.toJts().getArea();
    }

    /** An azimuthal equidistant projection centred on the point (longitude, latitude). */
    public static Crs equidistant(double lon, double lat) {
        return Crs.local("+proj=aeqd +lat_0=" + lat + " +lon_0=" + lon + " +x_0=0 +y_0=0 +ellps=WGS84 +units=m +no_defs");
    }

    /** Shortest distance in meters from the point (longitude, latitude) to the WGS84 shape. */
    public static double distance(double lon, double lat, Shape wgs84) {
        Shape local = wgs84.copy();
        local.projectInPlace(Crs.WGS84, equidistant(lon, lat));
        return local.toJts().distance(Shape.JTS.createPoint(new Coordinate(0, 0)));
    }
}
