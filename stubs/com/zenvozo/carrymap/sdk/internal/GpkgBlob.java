// Part of the map engine stand-in: the GeoPackage geometry blob, a "GP" header (flags, srs_id, xy envelope)
// followed by ISO WKB; read with JTS's WKBReader, written here (big-endian).
package com.zenvozo.carrymap.sdk.internal;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts between Shape and GeoPackage geometry blobs. encode writes a big-endian header holding
 * the srs_id and, when the shape is not empty, its xy envelope, then WKB whose type code has 1000
 * added for Z and 2000 for M; polygons are split through JTS into a single polygon or a
 * multipolygon. decode takes the byte order and the envelope size from the flags byte and skips
 * past the envelope. It hands the remaining bytes to JTS's WKBReader and takes Z and M from the
 * WKB type.
 */
public final class GpkgBlob {
    private GpkgBlob() {
    }

    /** The blob of a shape, written big-endian (XDR) with an xy envelope. */
    public static byte[] encode(Shape shape, int srsId) {
        List<double[][]> parts = new ArrayList<>();
        int wkbType = wkb(shape, parts);
        double[] e = shape.extent();
        boolean empty = Double.isNaN(e[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bytes);
        try {
            b.writeByte('G');
            b.writeByte('P');
            b.writeByte(0);
            b.writeByte(empty ? 0x10 : 0x02);
            b.writeInt(srsId);
            if (!empty) {
                b.writeDouble(e[0]);
                b.writeDouble(e[2]);
                b.writeDouble(e[1]);
                b.writeDouble(e[3]);
            }
            int zm = (shape.hasZ ? 1000 : 0) + (shape.hasM ? 2000 : 0);
            if (wkbType == 1) {
                header(b, 1 + zm);
                point(b, parts.isEmpty() ? new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN} : parts.get(0)[0], shape);
            } else if (wkbType == 3) {
                List<List<double[][]>> polygons = polygons(shape);
                if (polygons.size() != 1) {
                    header(b, 6 + zm);
                    b.writeInt(polygons.size());
                }
                for (List<double[][]> rings : polygons) {
                    header(b, 3 + zm);
                    b.writeInt(rings.size());
                    for (double[][] ring : rings)
                        points(b, ring, shape);
                }
            } else {
                if (wkbType != 2) {
                    header(b, wkbType + zm);
                    b.writeInt(wkbType == 4 ? shape.pointCount() : parts.size());
                }
                for (double[][] part : parts) {
                    if (wkbType == 4) {
                        for (double[] p : part) {
                            header(b, 1 + zm);
                            point(b, p, shape);
                        }
                    } else {
                        header(b, 2 + zm);
                        points(b, part, shape);
                    }
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    /** The WKB type to write (1 point, 2 line, 3 polygon, 4 multipoint, 5 multiline) and the parts' points. */
    private static int wkb(Shape shape, List<double[][]> parts) {
        for (ArrayList<double[]> part : shape.parts) {
            if (!part.isEmpty())
                parts.add(part.toArray(new double[0][]));
        }
        switch (shape.type) {
            case Shape.POINT:
                return shape.pointCount() > 1 ? 4 : 1;
            case Shape.MULTIPOINT:
                return 4;
            case Shape.POLYGON:
                return 3;
            default:
                return parts.size() == 1 ? 2 : 5;
        }
    }

    private static List<List<double[][]>> polygons(Shape shape) {
        List<List<double[][]>> result = new ArrayList<>();
        Geometry g = shape.toJts();
        for (int i = 0; i < g.getNumGeometries(); i++) {
            if (!(g.getGeometryN(i) instanceof org.locationtech.jts.geom.Polygon))
                continue;
            Shape polygon = Shape.fromJts(g.getGeometryN(i), Shape.POLYGON, shape.hasZ, shape.hasM);
            List<double[][]> rings = new ArrayList<>();
            for (ArrayList<double[]> ring : polygon.parts)
                rings.add(ring.toArray(new double[0][]));
            result.add(rings);
        }
        return result;
    }

    private static void header(DataOutputStream b, int type) throws IOException {
        b.writeByte(0);
        b.writeInt(type);
    }

    private static void points(DataOutputStream b, double[][] points, Shape shape) throws IOException {
        b.writeInt(points.length);
        for (double[] p : points)
            point(b, p, shape);
    }

    private static void point(DataOutputStream b, double[] p, Shape shape) throws IOException {
        b.writeDouble(p[0]);
        b.writeDouble(p[1]);
        if (shape.hasZ)
            b.writeDouble(Double.isNaN(p[2]) ? 0 : p[2]);
        if (shape.hasM)
            b.writeDouble(p[3]);
    }

    /** The shape of a blob (its type from the WKB); the srs_id is in result[0] of srsId when given. */
    public static Shape decode(byte[] blob, int[] srsId) throws ParseException {
        if (blob.length < 8 || blob[0] != 'G' || blob[1] != 'P')
            throw new ParseException("Not a GeoPackage geometry");
        int flags = blob[3];
        ByteBuffer b = ByteBuffer.wrap(blob).order((flags & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        if (srsId != null)
            srsId[0] = b.getInt(4);
        int envelope = (flags >> 1) & 7;
        int offset = 8 + (envelope == 0 ? 0 : envelope == 1 ? 32 : envelope == 4 ? 64 : 48);
        byte[] wkb = new byte[blob.length - offset];
        System.arraycopy(blob, offset, wkb, 0, wkb.length);
        boolean hasZ = hasZ(wkb), hasM = hasM(wkb);
        Geometry g = new WKBReader(Shape.JTS).read(wkb);
        int type = g instanceof Point ? Shape.POINT : g instanceof MultiPoint ? Shape.MULTIPOINT
                : g instanceof LineString || g instanceof MultiLineString ? Shape.POLYLINE
                : g instanceof org.locationtech.jts.geom.Polygon || g instanceof MultiPolygon ? Shape.POLYGON : Shape.EMPTY;
        if (g instanceof Point && g.isEmpty())
            return new Shape(Shape.POINT, hasZ, hasM);
        return Shape.fromJts(g, type, hasZ, hasM);
    }

    private static int wkbType(byte[] wkb) {
        ByteBuffer b = ByteBuffer.wrap(wkb).order(wkb[0] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        return b.getInt(1);
    }

    private static boolean hasZ(byte[] wkb) {
        int t = wkbType(wkb);
        return (t & 0x80000000) != 0 || ((t & 0xffff) / 1000) % 2 == 1;
    }

    private static boolean hasM(byte[] wkb) {
        int t = wkbType(wkb);
        return (t & 0x40000000) != 0 || (t & 0xffff) / 1000 >= 2;
    }
}
