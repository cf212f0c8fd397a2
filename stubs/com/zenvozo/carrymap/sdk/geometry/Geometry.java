// Stand-in for the map engine's Geometry: a point, multipoint, polyline or polygon (parts of points with
// optional Z and M) in a spatial reference. Its handle refers to its engine shape (internal.Shape).
package com.zenvozo.carrymap.sdk.geometry;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.Shape;

import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

import java.io.Serializable;
import java.util.ArrayList;

public class Geometry extends RCNativeObject implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        EMPTY, POINT, MULTIPOINT, POLYLINE, POLYGON;

        public int getIndex() {
            return ordinal();
        }
    }

    private Shape shape;
    private SpatialReference spatialReference;

    public Geometry(Type type, boolean hasZ, boolean hasM, SpatialReference spatialReference) {
        this(new Shape(type.ordinal(), hasZ, hasM), spatialReference);
    }

    /** Takes over the engine geometry of the handle. */
    public Geometry(long handle, SpatialReference spatialReference) {
        this(Handles.get(handle, Shape.class).copy(), spatialReference);
        Handles.release(handle);
    }

    Geometry(Shape shape, SpatialReference spatialReference) {
        this.shape = shape;
        this.spatialReference = spatialReference;
    }

    /** The engine shape of a geometry, for the engine's own code. */
    public static Shape shapeOf(Geometry geometry) {
        return geometry.shape;
    }

    public static Geometry of(Shape shape, SpatialReference spatialReference) {
        return new Geometry(shape, spatialReference);
    }

    @Override
    public synchronized long getHandle() {
        if (super.getHandle() == 0 && !isDispose())
            setHandle(Handles.putWeak(shape));
        return super.getHandle();
    }

    @androidx.annotation.NonNull
    public Type getType() {
        return Type.values()[shape.type];
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public boolean getHasZs() {
        return shape.hasZ;
    }

    public boolean getHasMs() {
        return shape.hasM;
    }

    /** A copy that has Z values or not; new Z values are 0. */
    public Geometry hasZsUpdate(boolean hasZ) {
        Geometry copy = clone();
        if (copy.shape.hasZ != hasZ) {
            copy.shape.hasZ = hasZ;
            for (ArrayList<double[]> part : copy.shape.parts)
                for (double[] p : part)
                    p[2] = hasZ ? 0.0 : Double.NaN;
        }
        return copy;
    }

    public boolean isEmpty() {
        return shape.type == Shape.EMPTY || shape.pointCount() == 0;
    }

    public int getPartCount() {
        return shape.parts.size();
    }

    public int getPointCount() {
        return shape.pointCount();
    }

    public Geometry getPart(int index) {
        Shape part = new Shape(shape.type, shape.hasZ, shape.hasM);
        ArrayList<double[]> points = new ArrayList<>();
        for (double[] p : shape.parts.get(index))
            points.add(p.clone());
        part.parts.add(points);
        return new Geometry(part, spatialReference);
    }

    private GeoPoint point(double[] p) {
        return new GeoPoint(p[0], p[1], p[2], spatialReference);
    }

    public GeoPoint[] getPoints() {
        GeoPoint[] points = new GeoPoint[shape.pointCount()];
        int i = 0;
        for (ArrayList<double[]> part : shape.parts)
            for (double[] p : part)
                points[i++] = point(p);
        return points;
    }

    public GeoPoint[] getPoints(int partIndex) {
        ArrayList<double[]> part = shape.parts.get(partIndex);
        GeoPoint[] points = new GeoPoint[part.size()];
        for (int i = 0; i < points.length; i++)
            points[i] = point(part.get(i));
        return points;
    }

    /** The point at the index counted over all parts. */
    public GeoPoint getPoint(int index) {
        for (ArrayList<double[]> part : shape.parts) {
            if (index < part.size())
                return point(part.get(index));
            index -= part.size();
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Adds the point (projected to this geometry's spatial reference) to the last part; a point geometry
     * keeps only its last point.
     */
    public void addPoint(GeoPoint point) {
        GeoPoint p = point.getSpatialReference() == null || spatialReference == null ? point
                : point.castToProjection(spatialReference);
        if (shape.type == Shape.POINT)
            shape.parts.clear();
        shape.lastPart().add(new double[]{p.x, p.y, shape.hasZ ? p.zOrZero() : Double.NaN, Double.NaN});
    }

    /** Replaces the point at the index counted over all parts (projected to this geometry's spatial reference). */
    public void setPoint(int index, GeoPoint point) {
        GeoPoint p = point.getSpatialReference() == null || spatialReference == null ? point
                : point.castToProjection(spatialReference);
        vertex(index)[0] = p.x;
        vertex(index)[1] = p.y;
        if (shape.hasZ)
            vertex(index)[2] = p.zOrZero();
    }

    /** Removes the point at the index counted over all parts. */
    public void removePoint(int index) {
        for (ArrayList<double[]> part : shape.parts) {
            if (index < part.size()) {
                part.remove(index);
                return;
            }
            index -= part.size();
        }
        throw new IndexOutOfBoundsException();
    }

    private double[] vertex(int index) {
        for (ArrayList<double[]> part : shape.parts) {
            if (index < part.size())
                return part.get(index);
            index -= part.size();
        }
        throw new IndexOutOfBoundsException();
    }

    public void addPoints(GeoPoint[] points) {
        for (GeoPoint point : points)
            addPoint(point);
    }

    /** Closes the last part: its first point is repeated at its end. */
    public void close() {
        if (shape.parts.isEmpty())
            return;
        ArrayList<double[]> part = shape.lastPart();
        if (part.size() < 2)
            return;
        double[] first = part.get(0), last = part.get(part.size() - 1);
        if (first[0] != last[0] || first[1] != last[1])
            part.add(first.clone());
    }

    /** Opens the last part again: a last point repeating its first point is removed. */
    public void open() {
        if (shape.parts.isEmpty())
            return;
        ArrayList<double[]> part = shape.lastPart();
        if (part.size() < 3)
            return;
        double[] first = part.get(0), last = part.get(part.size() - 1);
        if (first[0] == last[0] && first[1] == last[1])
            part.remove(part.size() - 1);
    }

    @Override
    public Geometry clone() {
        return new Geometry(shape.copy(), spatialReference);
    }

    /** Projects this geometry to the spatial reference in place. */
    public void project(SpatialReference target) {
        SpatialReference.project(this, target);
        if (target != null)
            spatialReference = target;
    }

    public Geometry castToProjection(SpatialReference target) {
        Geometry copy = clone();
        copy.project(target);
        return copy;
    }

    public Envelope getExtent() {
        double[] e = shape.extent();
        if (Double.isNaN(e[0]))
            return Envelope.empty();
        return new Envelope(e[0], e[1], e[2], e[3], spatialReference);
    }

    /** Douglas-Peucker generalization with the tolerance in the units of the spatial reference. */
    public Geometry generalize(double epsilon) {
        if (shape.type != Shape.POLYLINE && shape.type != Shape.POLYGON)
            return clone();
        org.locationtech.jts.geom.Geometry g = DouglasPeuckerSimplifier.simplify(shape.toJts(), epsilon);
        return new Geometry(Shape.fromJts(g, shape.type, shape.hasZ, shape.hasM), spatialReference);
    }

    @Override
    public String toString() {
        return "Geometry(" + getType() + ", " + shape.parts.size() + " parts, " + shape.pointCount() + " points)";
    }
}
