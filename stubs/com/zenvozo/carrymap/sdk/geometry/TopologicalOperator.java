// Stand-in for the map engine's TopologicalOperator: distances, geodesic measures and buffers, simplify and
// label points, worked out with JTS (internal.Shape) and proj4j's geodesics (internal.Geodesy).
package com.zenvozo.carrymap.sdk.geometry;

import com.zenvozo.carrymap.sdk.internal.Crs;
import com.zenvozo.carrymap.sdk.internal.Geodesy;
import com.zenvozo.carrymap.sdk.internal.Shape;

import org.locationtech.jts.algorithm.InteriorPointArea;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.linearref.LengthIndexedLine;
import org.locationtech.jts.operation.distance.DistanceOp;

public final class TopologicalOperator {
    private TopologicalOperator() {
    }

    /** Planar distance (units of the geometry's reference) from the point to the geometry, and its nearest point. */
    public static TopologicalData distance(GeoPoint point, Geometry geometry) {
        GeoPoint p = point.castToProjection(geometry.getSpatialReference());
        org.locationtech.jts.geom.Geometry g = Geometry.shapeOf(geometry).toJts();
        DistanceOp op = new DistanceOp(Shape.JTS.createPoint(new Coordinate(p.x, p.y)), g);
        Coordinate nearest = op.nearestPoints()[1];
        return new TopologicalData(op.distance(), new GeoPoint(nearest.x, nearest.y, geometry.getSpatialReference()));
    }

    /** Geodesic distance in meters from the point to the geometry. */
    public static double geodesicDistance(GeoPoint point, Geometry geometry) {
        GeoPoint p = point.castToProjection(SpatialReference.wgs84());
        Shape shape = Geodesy.wgs84(geometry);
        if (shape == null)
            return distance(point, geometry).getDistance();
        return Geodesy.distance(p.x, p.y, shape);
    }

    public static double geodesicDistance(GeoPoint point, Geometry geometry, UnitConverter.LinearUnits units) {
        return UnitConverter.convertUnits(geodesicDistance(point, geometry), UnitConverter.LinearUnits.METERS, units);
    }

    /** The area within the distance (meters) of the geometry, as a polygon in the geometry's reference. */
    public static Geometry geodesicBuffer(Geometry geometry, double meters) {
        Shape shape = Geodesy.wgs84(geometry);
        Crs crs = Geodesy.crs(geometry.getSpatialReference());
        if (shape == null || crs == null)
            return new Geometry(Shape.fromJts(Geometry.shapeOf(geometry).toJts().buffer(meters, 32), Shape.POLYGON,
                    false, false), geometry.getSpatialReference());
        double[] e = shape.extent();
        Crs local = Geodesy.equidistant((e[0] + e[2]) / 2, (e[1] + e[3]) / 2);
        shape.projectInPlace(Crs.WGS84, local);
        Shape buffer = Shape.fromJts(shape.toJts().buffer(meters, 32), Shape.POLYGON, false, false);
        buffer.projectInPlace(local, crs);
        return new Geometry(buffer, geometry.getSpatialReference());
    }

    /** A valid copy: polygon rings fixed and oriented, repeated line points removed; null when nothing is left. */
    public static Geometry simplify(Geometry geometry) {
        if (geometry.isEmpty())
            return null;
        Shape shape = Geometry.shapeOf(geometry);
        Shape result;
        if (shape.type == Shape.POLYGON) {
            org.locationtech.jts.geom.Geometry fixed = GeometryFixer.fix(shape.toJts());
            if (fixed.isEmpty())
                return null;
            result = Shape.fromJts(fixed, Shape.POLYGON, shape.hasZ, shape.hasM);
        } else {
            result = shape.copy();
            if (shape.type == Shape.POLYLINE)
                result.parts.forEach(TopologicalOperator::removeRepeated);
        }
        return new Geometry(result, geometry.getSpatialReference());
    }

    private static void removeRepeated(java.util.ArrayList<double[]> part) {
        for (int i = part.size() - 1; i > 0; i--) {
            if (part.get(i)[0] == part.get(i - 1)[0] && part.get(i)[1] == part.get(i - 1)[1])
                part.remove(i);
        }
    }

    /** Where a label goes: the point, the middle of a line, a point inside a polygon. */
    public static GeoPoint findLabelPoint(Geometry geometry) {
        if (geometry == null || geometry.isEmpty())
            return null;
        Shape shape = Geometry.shapeOf(geometry);
        Coordinate c;
        switch (shape.type) {
            case Shape.POLYLINE:
                org.locationtech.jts.geom.Geometry line = shape.toJts();
                LineString longest = (LineString) line.getGeometryN(0);
                for (int i = 1; i < line.getNumGeometries(); i++)
                    if (line.getGeometryN(i).getLength() > longest.getLength())
                        longest = (LineString) line.getGeometryN(i);
                c = new LengthIndexedLine(longest).extractPoint(longest.getLength() / 2);
                break;
            case Shape.POLYGON:
                c = InteriorPointArea.getInteriorPoint(GeometryFixer.fix(shape.toJts()));
                break;
            default:
                return geometry.getPoint(0);
        }
        if (c == null)
            return geometry.getPoint(0);
        return new GeoPoint(c.x, c.y, geometry.getSpatialReference());
    }
}
