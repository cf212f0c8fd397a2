// Stand-in for the map engine's GPSReader: reads a GPX file (XmlPullParser) and imports its waypoints, tracks
// and routes into feature classes (Waypoints, Tracks, Routes) of a GeoPackage.
package com.zenvozo.carrymap.sdk.gps;

import android.util.Xml;

import com.zenvozo.carrymap.sdk.internal.GeoPackage;
import com.zenvozo.carrymap.sdk.internal.GpkgTable;
import com.zenvozo.carrymap.sdk.internal.ImportLayer;
import com.zenvozo.carrymap.sdk.internal.Shape;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GPSReader {
    private final String path;

    public GPSReader(String path) {
        this.path = path;
    }

    /** Imports into the GeoPackage (made when missing); throws when the file holds no GPS data. */
    public void importToGpkg(String gpkgPath) throws IOException {
        ImportLayer waypoints = new ImportLayer("Waypoints", Shape.POINT);
        ImportLayer tracks = new ImportLayer("Tracks", Shape.POLYLINE);
        ImportLayer routes = new ImportLayer("Routes", Shape.POLYLINE);
        try (InputStream in = new FileInputStream(path)) {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(in, null);
            ImportLayer.Feature feature = null;
            ArrayList<double[]> part = null;
            double[] point = null;
            int depth = 0;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG && e != XmlPullParser.END_TAG)
                    continue;
                String tag = p.getName();
                if (e == XmlPullParser.START_TAG) {
                    switch (tag) {
                        case "wpt":
                        case "trkpt":
                        case "rtept":
                            point = new double[]{Double.parseDouble(p.getAttributeValue(null, "lon")),
                                    Double.parseDouble(p.getAttributeValue(null, "lat")), Double.NaN, Double.NaN};
                            if (tag.equals("wpt")) {
                                Shape shape = new Shape(Shape.POINT, false, false);
                                feature = new ImportLayer.Feature(shape);
                                waypoints.features.add(feature);
                                part = shape.lastPart();
                                depth = p.getDepth();
                            } else if (part == null) {
                                part = feature.shape.lastPart();
                            }
                            part.add(point);
                            break;
                        case "trk":
                        case "rte":
                            feature = new ImportLayer.Feature(new Shape(Shape.POLYLINE, false, false));
                            (tag.equals("trk") ? tracks : routes).features.add(feature);
                            depth = p.getDepth();
                            part = null;
                            break;
                        case "trkseg":
                            part = new ArrayList<>();
                            feature.shape.parts.add(part);
                            break;
                        case "ele":
                            if (point != null) {
                                point[2] = Double.parseDouble(p.nextText().trim());
                                feature.shape.hasZ = true;
                            }
                            break;
                        case "time": {
                            String text = p.nextText();
                            if (feature != null && feature.time == null && p.getDepth() > depth)
                                feature.time = GpkgTable.parseDate(text);
                            break;
                        }
                        case "name":
                        case "desc":
                            if (feature != null && p.getDepth() == depth + 1) {
                                String text = p.nextText().trim();
                                if (tag.equals("name"))
                                    feature.name = text;
                                else
                                    feature.description = text;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (tag.equals("wpt") || tag.equals("trk") || tag.equals("rte")) {
                    feature = null;
                    part = null;
                    point = null;
                } else if (tag.equals("trkpt") || tag.equals("rtept")) {
                    point = null;
                }
            }
        } catch (XmlPullParserException | RuntimeException e) {
            throw new IOException("Not a GPX file: " + path, e);
        }
        if (waypoints.features.isEmpty() && tracks.features.isEmpty() && routes.features.isEmpty())
            throw new IOException("No GPS data in " + path);
        GeoPackage gpkg = GeoPackage.open(new File(gpkgPath), false);
        try {
            waypoints.write(gpkg, 0);
            tracks.write(gpkg, 0);
            routes.write(gpkg, 0);
        } finally {
            gpkg.release();
        }
    }
}
