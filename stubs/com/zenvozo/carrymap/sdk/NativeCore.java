// Stand-in for the map engine's native functions, base part: objects (handles), spatial references, the
// cache and display. Native inherits these; each function works on the engine objects of internal.*.
package com.zenvozo.carrymap.sdk;

import android.util.DisplayMetrics;

import com.zenvozo.carrymap.sdk.geometry.FullReadStream;
import com.zenvozo.carrymap.sdk.internal.Crs;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.Shape;
import com.zenvozo.carrymap.sdk.internal.TileCache;
import com.zenvozo.carrymap.sdk.internal.Typed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public abstract class NativeCore {
    protected NativeCore() {
    }

    // ---- objects

    public static void ObjectRelease(long handle) {
        Handles.release(handle);
    }

    public static int ObjectGetTypeID(long handle) {
        Object object = Handles.get(handle);
        return object instanceof Typed ? ((Typed) object).typeId() : 0;
    }

    /** A new reference to the object as the type, or 0 when it is not of that type. */
    public static long ObjectCast(long handle, int typeId) {
        Object object = Handles.get(handle);
        return object instanceof Typed && ((Typed) object).isA(typeId) ? Handles.addRef(handle) : 0;
    }

    /** The engine's serialized form of an object (see StreamSerialize). */
    public static byte[] ObjectSerialize(long handle) {
        Object object = Handles.get(handle);
        if (object instanceof Crs)
            return ((Crs) object).definition().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject((Serializable) object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] readSerialized(FullReadStream stream) {
        try {
            DataInputStream in = new DataInputStream(stream);
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- cache and display

    public static void CacheSetStorageFileName(String path) {
        TileCache.setStorage(new File(path));
    }

    /** Dots per inch of the display. */
    public static double DisplayPropertiesGetResolution() {
        DisplayMetrics metrics = SDK.getContext().getResources().getDisplayMetrics();
        return (metrics.xdpi + metrics.ydpi) / 2;
    }

    // ---- spatial references (engine object: internal.Crs)

    private static Crs crs(long handle) {
        return Handles.get(handle, Crs.class);
    }

    public static long SpatialReferenceCreateID(int wkid) {
        return Handles.put(Crs.fromEpsg(wkid));
    }

    public static long SpatialReferenceCreate(String proj4) {
        return Handles.put(Crs.fromProj4(proj4));
    }

    public static long SpatialReferenceFromWkt(String wkt) {
        return Handles.put(Crs.fromWkt(wkt));
    }

    public static long SpatialReferenceFromEsri(String esri, int flags) {
        return Handles.put(Crs.fromWkt(esri));
    }

    public static long SpatialReferenceGetWgs84() {
        return Handles.put(Crs.WGS84);
    }

    public static long SpatialReferenceCreateStream(FullReadStream stream) {
        return Handles.put(Crs.fromDefinition(new String(readSerialized(stream), StandardCharsets.UTF_8)));
    }

    public static boolean SpatialReferenceIsProjection(long handle) {
        return crs(handle).isProjected();
    }

    public static String SpatialReferenceGetProjectionString(long handle) {
        return crs(handle).getProj4();
    }

    public static int SpatialReferenceGetWKID(long handle) {
        return crs(handle).wkid;
    }

    public static String SpatialReferenceGetWkt(long handle) {
        return crs(handle).getWkt();
    }

    public static String SpatialReferenceGetEsri(long handle) {
        return crs(handle).getWkt();
    }

    public static String SpatialReferenceGetName(long handle) {
        return crs(handle).getName();
    }

    public static int SpatialReferenceGetUnits(long handle) {
        return crs(handle).getUnits();
    }

    /** x, y pairs projected into a new array. */
    public static double[] SpatialReferenceProjectArray(long from, double[] points, long to, long reserved) {
        double[] result = points.clone();
        crs(from).project(result, 0, result.length / 2, 2, crs(to));
        return result;
    }

    public static double[] SpatialReferenceProject(long from, double x, double y, long to, long reserved) {
        return crs(from).project(x, y, crs(to));
    }

    /** The extent of the projected envelope outline, as xmin, ymin, xmax, ymax. */
    public static double[] SpatialReferenceProjectEnvelope(long from, double xMin, double yMin, double xMax,
                                                           double yMax, long to, long reserved) {
        int steps = 16;
        double[] xy = new double[8 * steps];
        for (int i = 0; i < steps; i++) {
            double t = (double) i / steps;
            double[] side = {xMin + t * (xMax - xMin), yMin, xMax, yMin + t * (yMax - yMin),
                    xMax - t * (xMax - xMin), yMax, xMin, yMax - t * (yMax - yMin)};
            for (int k = 0; k < 4; k++) {
                xy[(k * steps + i) * 2] = side[k * 2];
                xy[(k * steps + i) * 2 + 1] = side[k * 2 + 1];
            }
        }
        crs(from).project(xy, 0, xy.length / 2, 2, crs(to));
        double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < xy.length; i += 2) {
            e[0] = Math.min(e[0], xy[i]);
            e[1] = Math.min(e[1], xy[i + 1]);
            e[2] = Math.max(e[2], xy[i]);
            e[3] = Math.max(e[3], xy[i + 1]);
        }
        return e;
    }

    /** Projects the geometry's engine shape in place. */
    public static void SpatialReferenceProjectGeometry(long from, long geometry, long to, long reserved) {
        Handles.get(geometry, Shape.class).projectInPlace(crs(from), crs(to));
    }
}
