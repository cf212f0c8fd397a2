// Part of the map engine stand-in: the engine object behind a Geometry handle (type, Z/M flags and parts of
// x, y, z, m points), and its conversion to and from JTS for the topological operations.
package com.zenvozo.carrymap.sdk.internal;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateXYZM;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Shape implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int EMPTY = 0, POINT = 1, MULTIPOINT = 2, POLYLINE = 3, POLYGON = 4;
    public static final GeometryFactory JTS = new GeometryFactory();

    public int type;
    public boolean hasZ, hasM;
    /** Each point is {x, y, z, m}; z and m are NaN when absent. */
    public final ArrayList<ArrayList<double[]>> parts = new ArrayList<>();

    public Shape(int type, boolean hasZ, boolean hasM) {
        this.type = type;
        this.hasZ = hasZ;
        this.hasM = hasM;
    }

    public Shape copy() {
        Shape copy = new Shape(type, hasZ, hasM);
        for (ArrayList<double[]> part : parts) {
            ArrayList<double[]> p = new ArrayList<>(part.size());
            for (double[] point : part)
                p.add(point.clone());
            copy.parts.add(p);
        }
        return copy;
    }

    public int pointCount() {
        int n = 0;
        for (ArrayList<double[]> part : parts)
            n += part.size();
        return n;
    }

    public ArrayList<double[]> lastPart() {
        if (parts.isEmpty())
            parts.add(new ArrayList<>());
        return parts.get(parts.size() - 1);
    }

    public void projectInPlace(Crs from, Crs to) {
        if (from.sameAs(to))
            return;
        for (ArrayList<double[]> part : parts) {
            for (double[] p : part)
                from.project(p, 0, 1, 4, to);
        }
    }

    /** [xmin, ymin, xmax, ymax], NaN when there are no points. */
    public double[] extent() {
        double[] e = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        for (ArrayList<double[]> part : parts) {
            for (double[] p : part) {
                if (Double.isNaN(e[0])) {
                    e[0] = e[2] = p[0];
                    e[1] = e[3] = p[1];
                } else {
                    e[0] = Math.min(e[0], p[0]);
                    e[1] = Math.min(e[1], p[1]);
                    e[2] = Math.max(e[2], p[0]);
                    e[3] = Math.max(e[3], p[1]);
                }
            }
        }
        return e;
    }

    private static Coordinate[] coordinates(List<double[]> points, boolean ring) {
        int n = points.size();
        boolean close = ring && n > 0 && (points.get(0)[0] != points.get(n - 1)[0] || points.get(0)[1] != points.get(n - 1)[1]);
        Coordinate[] c = new Coordinate[close ? n + 1 : n];
        for (int i = 0; i < n; i++) {
            double[] p = points.get(i);
            c[i] = new CoordinateXYZM(p[0], p[1], p[2], p[3]);
        }
        if (close)
            c[n] = c[0].copy();
        return c;
    }

    public org.locationtech.jts.geom.Geometry toJts() {
        List<org.locationtech.jts.geom.Geometry> items = new ArrayList<>();
        switch (type) {
            case POINT:
            case MULTIPOINT:
                for (ArrayList<double[]> part : parts)
                    for (double[] p : part)
                        items.add(JTS.createPoint(new CoordinateXYZM(p[0], p[1], p[2], p[3])));
                if (type == POINT && items.size() == 1)
                    return items.get(0);
                return JTS.createMultiPoint(items.toArray(new Point[0]));
            case POLYLINE:
                for (ArrayList<double[]> part : parts)
                    if (part.size() >= 2)
                        items.add(JTS.createLineString(coordinates(part, false)));
                if (items.size() == 1)
                    return items.get(0);
                return JTS.createMultiLineString(items.toArray(new LineString[0]));
            case POLYGON:
                return polygons();
            default:
                return JTS.createGeometryCollection();
        }
    }

    /** Rings inside an earlier outer ring are its holes; the others are outer rings. */
    private org.locationtech.jts.geom.Geometry polygons() {
        List<LinearRing> shells = new ArrayList<>();
        List<PreparedGeometry> tests = new ArrayList<>();
        List<List<LinearRing>> holes = new ArrayList<>();
        for (ArrayList<double[]> part : parts) {
            if (part.size() < 3)
                continue;
            LinearRing ring = JTS.createLinearRing(coordinates(part, true));
            int owner = -1;
            for (int i = 0; i < shells.size() && owner < 0; i++) {
                if (tests.get(i).contains(JTS.createPoint(ring.getCoordinateN(0))))
                    owner = i;
            }
            if (owner >= 0) {
                holes.get(owner).add(ring);
            } else {
                shells.add(ring);
                tests.add(PreparedGeometryFactory.prepare(JTS.createPolygon(ring)));
                holes.add(new ArrayList<>());
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < polygons.length; i++)
            polygons[i] = JTS.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
        return polygons.length == 1 ? polygons[0] : JTS.createMultiPolygon(polygons);
    }

    private static ArrayList<double[]> points(Coordinate[] coordinates, boolean hasZ, boolean hasM) {
        ArrayList<double[]> part = new ArrayList<>(coordinates.length);
        for (Coordinate c : coordinates)
            part.add(new double[]{c.x, c.y, hasZ ? c.getZ() : Double.NaN, hasM ? c.getM() : Double.NaN});
        return part;
    }

    /** A shape of the given type from a JTS geometry; polygon rings are written outer ring clockwise. */
    public static Shape fromJts(org.locationtech.jts.geom.Geometry g, int type, boolean hasZ, boolean hasM) {
        Shape shape = new Shape(type, hasZ, hasM);
        for (int i = 0; i < g.getNumGeometries(); i++) {
            org.locationtech.jts.geom.Geometry item = g.getGeometryN(i);
            if (item.isEmpty())
                continue;
            if (item instanceof Polygon) {
                Polygon polygon = (Polygon) item;
                shape.parts.add(ring(polygon.getExteriorRing().getCoordinates(), true, hasZ, hasM));
                for (int h = 0; h < polygon.getNumInteriorRing(); h++)
                    shape.parts.add(ring(polygon.getInteriorRingN(h).getCoordinates(), false, hasZ, hasM));
            } else if (type == MULTIPOINT && !shape.parts.isEmpty()) {
                shape.parts.get(0).addAll(points(item.getCoordinates(), hasZ, hasM));
            } else {
                shape.parts.add(points(item.getCoordinates(), hasZ, hasM));
            }
        }
        return shape;
    }

    private static ArrayList<double[]> ring(Coordinate[] c, boolean clockwise, boolean hasZ, boolean hasM) {
        ArrayList<double[]> part = points(c, hasZ, hasM);
        if (c.length >= 4 && Orientation.isCCW(c) == clockwise)
            java.util.Collections.reverse(part);
        return part;
    }
}
