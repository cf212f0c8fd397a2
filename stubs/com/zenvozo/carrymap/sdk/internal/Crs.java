// Part of the map engine stand-in: the engine object behind a SpatialReference handle. Coordinate systems
// and projections come from proj4j and its EPSG database (proj4/nad/epsg, proj4/wkt/epsg.properties).
package com.zenvozo.carrymap.sdk.internal;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.MercatorProjection;
import org.locationtech.proj4j.units.Unit;
import org.locationtech.proj4j.units.Units;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Crs {
    private static final CRSFactory factory = new CRSFactory();
    private static final CoordinateTransformFactory transforms = new CoordinateTransformFactory();
    private static final Map<String, Integer> names = new HashMap<>();
    private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]\\s*\\]\\s*$");
    private static final Pattern NAME = Pattern.compile("^\\s*(PROJCS|GEOGCS)\\[\\s*\"([^\"]*)\"");
    public static final Crs WGS84 = fromEpsg(4326);

    public final int wkid;
    public final CoordinateReferenceSystem crs;
    private final String wkt;
    private final Map<Crs, CoordinateTransform> toCache = new ConcurrentHashMap<>();

    private Crs(int wkid, CoordinateReferenceSystem crs, String wkt) {
        this.wkid = wkid;
        this.crs = crs;
        this.wkt = wkt;
    }

    /** EPSG code (the ESRI codes of Web Mercator too); null when the database doesn't know it. */
    public static Crs fromEpsg(int code) {
        if (code == 102100 || code == 102113 || code == 900913)
            code = 3857;
        try {
            return new Crs(code, factory.createFromName("EPSG:" + code), null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Crs fromProj4(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        String params = text.trim();
        Matcher m = Pattern.compile("^(?:EPSG:|\\+init=epsg:)(\\d+)$", Pattern.CASE_INSENSITIVE).matcher(params);
        if (m.matches())
            return fromEpsg(Integer.parseInt(m.group(1)));
        try {
            CoordinateReferenceSystem crs = factory.createFromParameters(null, params);
            int code = 0;
            try {
                String epsg = factory.readEpsgFromParameters(params);
                if (epsg != null)
                    code = Integer.parseInt(epsg);
            } catch (IOException | RuntimeException ignored) {
            }
            return new Crs(code, crs, null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A system of the engine's own (a local projection for geodesic measures), not looked up. */
    public static Crs local(String proj4) {
        return new Crs(0, factory.createFromParameters(null, proj4), null);
    }

    /** OGC or ESRI WKT: by its EPSG authority, else by its name in the EPSG database. */
    public static Crs fromWkt(String wkt) {
        if (wkt == null)
            return null;
        Matcher m = AUTHORITY.matcher(wkt.trim());
        if (m.find()) {
            Crs crs = fromEpsg(Integer.parseInt(m.group(1)));
            if (crs != null)
                return crs;
        }
        m = NAME.matcher(wkt);
        if (!m.find())
            return null;
        Integer code = key(m.group(2)).contains("webmercator") ? Integer.valueOf(3857) : codeOfName(m.group(2));
        if (code == null)
            return null;
        Crs crs = fromEpsg(code);
        return crs == null ? null : new Crs(crs.wkid, crs.crs, wkt);
    }

    /** What definition() wrote. */
    public static Crs fromDefinition(String definition) {
        if (definition.startsWith("EPSG:"))
            return fromEpsg(Integer.parseInt(definition.substring(5)));
        if (definition.startsWith("WKT:"))
            return fromWkt(definition.substring(4));
        return fromProj4(definition.substring(definition.indexOf(':') + 1));
    }

    public String definition() {
        if (wkid != 0)
            return "EPSG:" + wkid;
        return wkt != null ? "WKT:" + wkt : "PROJ4:" + getProj4();
    }

    public boolean isProjected() {
        return !crs.isGeographic();
    }

    public String getProj4() {
        return crs.getParameterString().trim();
    }

    public String getWkt() {
        if (wkt != null)
            return wkt;
        return wkid == 0 ? null : epsgWkt(wkid);
    }

    public String getName() {
        String text = getWkt();
        if (text != null) {
            Matcher m = NAME.matcher(text);
            if (m.find())
                return m.group(2);
        }
        return crs.getName();
    }

    /** Index in UnitConverter.LinearUnits: UNKNOWN, METERS, KILOMETERS, FEET, MILES, DECIMAL_DEGREES. */
    public int getUnits() {
        if (crs.isGeographic())
            return 5;
        Unit unit = crs.getProjection().getUnits();
        if (unit == null || unit.equals(Units.METRES))
            return 1;
        if (unit.equals(Units.KILOMETRES))
            return 2;
        if (unit.equals(Units.FEET) || unit.equals(Units.US_FEET))
            return 3;
        if (unit.equals(Units.MILES))
            return 4;
        return 0;
    }

    public boolean sameAs(Crs other) {
        return other == this || (wkid != 0 && wkid == other.wkid) || getProj4().equals(other.getProj4());
    }

    /** Projects x, y pairs in place. */
    public void project(double[] xy, int offset, int count, int stride, Crs target) {
        if (sameAs(target))
            return;
        CoordinateTransform transform = toCache.computeIfAbsent(target, t -> transforms.createTransform(crs, t.crs));
        // Mercator can't show the poles: latitudes are held to its square world.
        double maxLat = !crs.isGeographic() ? Double.POSITIVE_INFINITY
                : target.crs.getProjection() instanceof MercatorProjection ? 85.0511287798 : 90;
        ProjCoordinate in = new ProjCoordinate();
        ProjCoordinate out = new ProjCoordinate();
        synchronized (transform) {
            for (int i = 0; i < count; i++) {
                int at = offset + i * stride;
                in.x = xy[at];
                in.y = Math.max(-maxLat, Math.min(maxLat, xy[at + 1]));
                transform.transform(in, out);
                xy[at] = out.x;
                xy[at + 1] = out.y;
            }
        }
    }

    public double[] project(double x, double y, Crs target) {
        double[] xy = {x, y};
        project(xy, 0, 1, 2, target);
        return xy;
    }

    private static String epsgWkt(int code) {
        String prefix = code + "=";
        String[] found = {null};
        scanEpsgWkt(line -> {
            if (line.startsWith(prefix)) {
                found[0] = line.substring(prefix.length());
                return true;
            }
            return false;
        });
        return found[0];
    }

    private static String key(String name) {
        return name.toLowerCase().replace("gcs_", "").replace("1984", "84").replaceAll("[^a-z0-9]", "")
                .replace("gausskruger", "gk");
    }

    private static synchronized Integer codeOfName(String name) {
        if (names.isEmpty()) {
            scanEpsgWkt(line -> {
                int eq = line.indexOf('=');
                Matcher m = NAME.matcher(line.substring(eq + 1));
                if (eq > 0 && m.find()) {
                    try {
                        names.putIfAbsent(key(m.group(2)), Integer.parseInt(line.substring(0, eq)));
                    } catch (NumberFormatException ignored) {
                    }
                }
                return false;
            });
        }
        return names.get(key(name));
    }

    private interface LineVisitor {
        boolean visit(String line);
    }

    private static void scanEpsgWkt(LineVisitor visitor) {
        try (InputStream in = Crs.class.getResourceAsStream("/proj4/wkt/epsg.properties")) {
            if (in == null)
                return;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#") && visitor.visit(line))
                    return;
            }
        } catch (IOException ignored) {
        }
    }
}
