// Stand-in for the map engine's Kml: imports a KML or KMZ file into a GeoPackage (Points, Lines, Polygons) and
// exports GeoPackage features (a table, or a map's feature layers) to a KMZ (a zip holding doc.kml), in WGS84.
package com.zenvozo.carrymap.sdk.kml;

import android.util.Xml;

import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.GroupLayer;
import com.zenvozo.carrymap.sdk.carto.Layer;
import com.zenvozo.carrymap.sdk.carto.Layers;
import com.zenvozo.carrymap.sdk.carto.Map;
import com.zenvozo.carrymap.sdk.common.TrackCancel;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Crs;
import com.zenvozo.carrymap.sdk.internal.Filter;
import com.zenvozo.carrymap.sdk.internal.GeoPackage;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;
import com.zenvozo.carrymap.sdk.internal.ImportLayer;
import com.zenvozo.carrymap.sdk.internal.RowSet;
import com.zenvozo.carrymap.sdk.internal.Shape;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Imports KML placemarks into a GeoPackage and exports GeoPackage features to a zip holding a
 * single doc.kml entry. On import, the first two bytes pick the path: a zip signature sends the
 * first entry ending in .kml to the pull parser, and any other file is parsed whole as KML. The
 * parser sorts each placemark's non-empty shapes into the Points, Lines and Polygons buckets and
 * copies the placemark's name, description, time and data values onto each one. The buckets are
 * then written to the GeoPackage in that order, stopping at a negative count, and the result holds
 * the summed count and the table names that appeared during each write. On export, KmzWriter opens
 * the kml and Document elements in its constructor, each write adds one Folder of placemarks
 * projected to WGS84 when the table has a CRS, and close ends the document and the zip, so every
 * write must come between the two. The map overload walks group layers recursively and uses each
 * feature layer's definition query as its filter.
 */
public final class Kml {
    private static final String NS = "http://www.opengis.net/kml/2.2";

    private Kml() {
    }

    // ---- import

    /** Imports the placemarks of a KMZ (or plain KML) file into the GeoPackage (made when missing). */
    public static KmlImportResult importFromKmz(String kmzPath, String gpkgPath, TrackCancel cancel) throws IOException {
        long c = cancel == null ? 0 : cancel.getHandle();
        ImportLayer[] layers = {new ImportLayer("Points", Shape.POINT), new ImportLayer("Lines", Shape.POLYLINE),
                new ImportLayer("Polygons", Shape.POLYGON)};
        try (InputStream in = new BufferedInputStream(new FileInputStream(kmzPath))) {
            in.mark(4);
            boolean zip = in.read() == 'P' && in.read() == 'K';
            in.reset();
            if (zip) {
                ZipInputStream z = new ZipInputStream(in);
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    if (e.getName().toLowerCase(Locale.ROOT).endsWith(".kml")) {
                        parse(z, layers, c);
                        break;
                    }
                }
            } else {
                parse(in, layers, c);
            }
        } catch (XmlPullParserException | RuntimeException e) {
            throw new IOException("Can't read KML " + kmzPath, e);
        }
        List<String> tables = new ArrayList<>();
        int count = 0;
        GeoPackage gpkg = GeoPackage.open(new File(gpkgPath), false);
        try {
            for (ImportLayer layer : layers) {
                String[] before = gpkg.dataSetNames();
                int n = layer.write(gpkg, c);
                if (n < 0)
                    break;
                if (n > 0) {
                    count += n;
                    for (String name : gpkg.dataSetNames())
                        if (!java.util.Arrays.asList(before).contains(name))
                            tables.add(name);
                }
            }
        } finally {
            gpkg.release();
        }
        return new KmlImportResult(tables, count);
    }

    private static void parse(InputStream in, ImportLayer[] layers, long cancel) throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        ImportLayer.Feature attributes = null;
        List<Shape> shapes = new ArrayList<>();
        Shape polygon = null;
        String dataName = null;
        java.util.Deque<String> containers = new java.util.ArrayDeque<>();
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT && Cancel.isContinue(cancel); e = p.next()) {
            String tag = p.getName();
            if (e == XmlPullParser.START_TAG) {
                switch (tag) {
                    case "Placemark":
                        attributes = new ImportLayer.Feature(null);
                        shapes.clear();
                        break;
                    case "name":
                        if (attributes != null && attributes.name == null)
                            attributes.name = p.nextText().trim();
                        break;
                    case "description":
                        if (attributes != null)
                            attributes.description = p.nextText().trim();
                        break;
                    case "when":
                    case "begin":
                        if (attributes != null && attributes.time == null)
                            attributes.time = GpkgTable.parseDate(p.nextText());
                        break;
                    case "Data":
                    case "SimpleData":
                        dataName = p.getAttributeValue(null, "name");
                        if (tag.equals("SimpleData") && attributes != null && dataName != null)
                            attributes.values.put(dataName, p.nextText().trim());
                        break;
                    case "value":
                        if (attributes != null && dataName != null)
                            attributes.values.put(dataName, p.nextText().trim());
                        break;
                    case "Point":
                    case "LineString":
                    case "LinearRing":
                        containers.push(tag);
                        break;
                    case "Polygon":
                        polygon = new Shape(Shape.POLYGON, false, false);
                        shapes.add(polygon);
                        break;
                    case "Track":
                        shapes.add(new Shape(Shape.POLYLINE, false, false));
                        break;
                    case "coord": {
                        Shape track = shapes.isEmpty() ? null : shapes.get(shapes.size() - 1);
                        if (track != null) {
                            String[] v = p.nextText().trim().split("\\s+");
                            double z = v.length > 2 ? Double.parseDouble(v[2]) : Double.NaN;
                            track.hasZ |= v.length > 2;
                            track.lastPart().add(new double[]{Double.parseDouble(v[0]), Double.parseDouble(v[1]), z, Double.NaN});
                        }
                        break;
                    }
                    case "coordinates": {
                        String parent = containers.isEmpty() ? "LineString" : containers.peek();
                        ArrayList<double[]> points = new ArrayList<>();
                        boolean hasZ = coordinates(p.nextText(), points);
                        if (parent.equals("LinearRing") && polygon != null) {
                            polygon.parts.add(points);
                            polygon.hasZ |= hasZ;
                        } else if (!points.isEmpty()) {
                            Shape s = new Shape(parent.equals("Point") ? Shape.POINT
                                    : parent.equals("LinearRing") ? Shape.POLYGON : Shape.POLYLINE, hasZ, false);
                            s.parts.add(points);
                            shapes.add(s);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (e == XmlPullParser.END_TAG) {
                if (tag.equals("Point") || tag.equals("LineString") || tag.equals("LinearRing")) {
                    containers.poll();
                } else if (tag.equals("Polygon")) {
                    polygon = null;
                } else if (tag.equals("Placemark") && attributes != null) {
                    for (Shape s : shapes) {
                        if (s.pointCount() == 0)
                            continue;
                        ImportLayer.Feature f = new ImportLayer.Feature(s);
                        f.name = attributes.name;
                        f.description = attributes.description;
                        f.time = attributes.time;
                        f.values.putAll(attributes.values);
                        layers[s.type == Shape.POINT ? 0 : s.type == Shape.POLYLINE ? 1 : 2].features.add(f);
                    }
                    attributes = null;
                }
            }
        }
    }

    private static boolean coordinates(String text, List<double[]> points) {
        boolean hasZ = false;
        for (String tuple : text.trim().split("\\s+")) {
            if (tuple.isEmpty())
                continue;
            String[] v = tuple.split(",");
            if (v.length < 2)
                continue;
            double z = v.length > 2 ? Double.parseDouble(v[2]) : Double.NaN;
            hasZ |= v.length > 2;
            points.add(new double[]{Double.parseDouble(v[0]), Double.parseDouble(v[1]), z, Double.NaN});
        }
        return hasZ;
    }

    // ---- export

    /** Writes the table's features to a KMZ; the number of placemarks written. */
    public static int exportToKmz(String dst, String gpkgPath, TrackCancel cancel, String table) throws IOException {
        GeoPackage gpkg = GeoPackage.open(new File(gpkgPath), true);
        try {
            GpkgTable t = gpkg.openTable(table);
            if (t == null)
                throw new IOException("No table " + table + " in " + gpkgPath);
            try (KmzWriter writer = new KmzWriter(dst, table)) {
                return writer.write(t, null, cancel == null ? 0 : cancel.getHandle());
            }
        } finally {
            gpkg.release();
        }
    }

    /** Writes the features of the map's feature layers (as their definition queries select them) to a KMZ. */
    public static int exportToKmz(String dst, Map map, TrackCancel cancel) throws IOException {
        try (KmzWriter writer = new KmzWriter(dst, map.getName())) {
            return write(writer, map.getLayers(), cancel == null ? 0 : cancel.getHandle());
        }
    }

    private static int write(KmzWriter writer, Layers layers, long cancel) throws IOException {
        int count = 0;
        for (Layer layer : layers) {
            if (layer instanceof GroupLayer) {
                count += write(writer, ((GroupLayer) layer).getLayers(), cancel);
            } else if (layer instanceof FeatureLayer && ((FeatureLayer) layer).getFeatureClass() != null) {
                FeatureLayer featureLayer = (FeatureLayer) layer;
                Filter filter = new Filter();
                String where = featureLayer.getDefinitionQuery();
                if (where != null && !where.trim().isEmpty())
                    filter.where = new WhereClause(where);
                count += writer.write(featureLayer.getFeatureClass().table(), filter, cancel);
            }
        }
        return count;
    }

    /** Writes doc.kml of a KMZ: one folder per table written. */
    static final class KmzWriter implements AutoCloseable {
        private final ZipOutputStream zip;
        private final XmlSerializer xml = Xml.newSerializer();

        KmzWriter(String path, String name) throws IOException {
            zip = new ZipOutputStream(new FileOutputStream(path));
            zip.putNextEntry(new ZipEntry("doc.kml"));
            OutputStream entry = new java.io.FilterOutputStream(zip) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    zip.write(b, off, len);
                }

                @Override
                public void close() {
                }
            };
            xml.setOutput(entry, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.setPrefix("", NS);
            xml.startTag(NS, "kml");
            xml.startTag(NS, "Document");
            text("name", name == null ? "" : name);
        }

        private void text(String tag, String value) throws IOException {
            if (value == null)
                return;
            xml.startTag(NS, tag);
            xml.text(value);
            xml.endTag(NS, tag);
        }

        /** The table's rows the filter selects (all for null) as a folder of placemarks; the number written. */
        int write(GpkgTable t, Filter filter, long cancel) throws IOException {
            xml.startTag(NS, "Folder");
            text("name", t.name);
            int count = 0;
            RowSet rows = t.query(filter);
            try {
                for (Object[] values; (values = rows.next()) != null && Cancel.isContinue(cancel); ) {
                    Shape shape = null;
                    String name = null, description = null;
                    List<String[]> data = new ArrayList<>();
                    for (int i = 0; i < values.length; i++) {
                        Field f = rows.fields.get(i);
                        Object v = values[i];
                        if (f.getType() == Field.Type.GEOMETRY) {
                            if (v != null) {
                                shape = Geometry.shapeOf((Geometry) v).copy();
                                if (t.crs != null)
                                    shape.projectInPlace(t.crs, Crs.WGS84);
                            }
                        } else if (f.getName().equalsIgnoreCase("name")) {
                            name = v == null ? null : v.toString();
                        } else if (f.getName().equalsIgnoreCase("description")) {
                            description = v == null ? null : v.toString();
                        } else if (f.getType() != Field.Type.BLOB && f.getType() != Field.Type.RASTER && v != null) {
                            data.add(new String[]{f.getName(), v instanceof Calendar
                                    ? GpkgTable.formatDate((Calendar) v, false) : v.toString()});
                        }
                    }
                    if (shape == null || shape.pointCount() == 0)
                        continue;
                    xml.startTag(NS, "Placemark");
                    text("name", name);
                    text("description", description);
                    if (!data.isEmpty()) {
                        xml.startTag(NS, "ExtendedData");
                        for (String[] d : data) {
                            xml.startTag(NS, "Data");
                            xml.attribute(null, "name", d[0]);
                            text("value", d[1]);
                            xml.endTag(NS, "Data");
                        }
                        xml.endTag(NS, "ExtendedData");
                    }
                    geometry(shape);
                    xml.endTag(NS, "Placemark");
                    count++;
                }
            } finally {
                rows.close();
            }
            xml.endTag(NS, "Folder");
            return count;
        }

        private void geometry(Shape shape) throws IOException {
            List<String> items = new ArrayList<>();
            boolean multi;
            if (shape.type == Shape.POLYGON) {
                org.locationtech.jts.geom.Geometry g = shape.toJts();
                multi = g.getNumGeometries() > 1;
                if (multi)
                    xml.startTag(NS, "MultiGeometry");
                for (int i = 0; i < g.getNumGeometries(); i++) {
                    Shape polygon = Shape.fromJts(g.getGeometryN(i), Shape.POLYGON, shape.hasZ, false);
                    xml.startTag(NS, "Polygon");
                    for (int r = 0; r < polygon.parts.size(); r++) {
                        String boundary = r == 0 ? "outerBoundaryIs" : "innerBoundaryIs";
                        xml.startTag(NS, boundary);
                        xml.startTag(NS, "LinearRing");
                        text("coordinates", coordinates(polygon.parts.get(r), shape.hasZ));
                        xml.endTag(NS, "LinearRing");
                        xml.endTag(NS, boundary);
                    }
                    xml.endTag(NS, "Polygon");
                }
            } else {
                boolean points = shape.type == Shape.POINT || shape.type == Shape.MULTIPOINT;
                for (ArrayList<double[]> part : shape.parts) {
                    if (points) {
                        for (double[] p : part) {
                            ArrayList<double[]> one = new ArrayList<>();
                            one.add(p);
                            items.add(coordinates(one, shape.hasZ));
                        }
                    } else if (part.size() > 1) {
                        items.add(coordinates(part, shape.hasZ));
                    }
                }
                multi = items.size() > 1;
                if (multi)
                    xml.startTag(NS, "MultiGeometry");
                for (String c : items) {
                    String tag = points ? "Point" : "LineString";
                    xml.startTag(NS, tag);
                    text("coordinates", c);
                    xml.endTag(NS, tag);
                }
            }
            if (multi)
                xml.endTag(NS, "MultiGeometry");
        }

        private static String coordinates(List<double[]> points, boolean hasZ) {
            StringBuilder b = new StringBuilder();
            for (double[] p : points) {
                if (b.length() > 0)
                    b.append(' ');
                b.append(p[0]).append(',').append(p[1]);
                if (hasZ && !Double.isNaN(p[2]))
                    b.append(',').append(p[2]);
            }
            return b.toString();
        }

        @Override
        public void close() throws IOException {
            xml.endTag(NS, "Document");
            xml.endTag(NS, "kml");
            xml.endDocument();
            xml.flush();
            zip.closeEntry();
            zip.close();
        }
    }
}
