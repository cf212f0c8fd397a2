// Part of the map engine stand-in: the engine object of an OGC WMS at a URL: its capabilities (title, named
// layers, coordinate systems, geographic extent) and GetMap images of an extent, fetched over HTTP.
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public final class WmsService extends ServiceObject {
    public final String url;
    private String version = "1.3.0";
    private final List<String> layers = new ArrayList<>();
    private final Set<String> crsCodes = new LinkedHashSet<>();
    private boolean connected;

    public WmsService(String url) {
        this.url = url.trim();
        name = this.url;
    }

    /** Reads the service's capabilities; false when it can't. */
    public synchronized boolean connect() {
        try {
            byte[] xml = Http.get(url + Http.join(url) + "SERVICE=WMS&REQUEST=GetCapabilities");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            Element root = doc.getDocumentElement();
            if (!root.getTagName().endsWith("Capabilities"))
                return false;
            if (root.hasAttribute("version"))
                version = root.getAttribute("version");
            Element service = child(root, "Service");
            String title = service == null ? null : text(child(service, "Title"));
            Element capability = child(root, "Capability");
            Element top = capability == null ? null : child(capability, "Layer");
            if (top == null)
                return false;
            layers.clear();
            crsCodes.clear();
            collect(top);
            if (layers.isEmpty())
                return false;
            String topTitle = text(child(top, "Title"));
            name = title != null && !title.isEmpty() ? title : topTitle != null ? topTitle : url;
            Element abstractText = service == null ? null : child(service, "Abstract");
            description = abstractText == null ? "" : text(abstractText);
            crs = pick();
            fullExtent = geographicExtent(top);
            connected = true;
            return true;
        } catch (IOException | RuntimeException | javax.xml.parsers.ParserConfigurationException
                 | org.xml.sax.SAXException e) {
            return false;
        }
    }

    private void collect(Element layer) {
        for (Node n = layer.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            String tag = e.getTagName();
            if (tag.equals("Name"))
                layers.add(text(e));
            else if (tag.equals("CRS") || tag.equals("SRS"))
                for (String code : text(e).split("\\s+"))
                    crsCodes.add(code.toUpperCase(Locale.ROOT));
            else if (tag.equals("Layer"))
                collect(e);
        }
    }

    /** The system images are asked in: Web Mercator when offered, else WGS84, else the first one known. */
    private Crs pick() {
        for (String code : new String[]{"EPSG:3857", "EPSG:900913", "EPSG:4326", "CRS:84"})
            if (crsCodes.contains(code))
                return code.equals("CRS:84") ? Crs.WGS84 : Crs.fromEpsg(Integer.parseInt(code.substring(5)));
        for (String code : crsCodes) {
            if (code.startsWith("EPSG:")) {
                Crs crs = Crs.fromEpsg(Integer.parseInt(code.substring(5)));
                if (crs != null)
                    return crs;
            }
        }
        return Crs.WGS84;
    }

    private double[] geographicExtent(Element top) {
        Element box = child(top, "EX_GeographicBoundingBox");
        double[] e;
        if (box != null)
            e = new double[]{number(box, "westBoundLongitude"), number(box, "southBoundLatitude"),
                    number(box, "eastBoundLongitude"), number(box, "northBoundLatitude")};
        else if ((box = child(top, "LatLonBoundingBox")) != null)
            e = new double[]{Double.parseDouble(box.getAttribute("minx")), Double.parseDouble(box.getAttribute("miny")),
                    Double.parseDouble(box.getAttribute("maxx")), Double.parseDouble(box.getAttribute("maxy"))};
        else
            e = new double[]{-180, -85, 180, 85};
        e[1] = Math.max(e[1], -85);
        e[3] = Math.min(e[3], 85);
        Crs.WGS84.project(e, 0, 2, 2, crs);
        return e;
    }

    private static double number(Element parent, String tag) {
        return Double.parseDouble(text(child(parent, tag)));
    }

    private static Element child(Element parent, String tag) {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(tag))
                return (Element) n;
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isValid() {
        return isConnected();
    }

    @Override
    public void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        double[] e = viewport.extent();
        Bitmap image = requestImage(e, viewport.crs, viewport.width, viewport.height, (int) viewport.dpi, null, cancel);
        double[] corners = {e[0], e[3], e[2], e[3], e[2], e[1], e[0], e[1]};
        float[] dst = new float[8];
        for (int i = 0; i < 8; i += 2) {
            float[] d = viewport.toDevice(corners[i], corners[i + 1]);
            dst[i] = d[0];
            dst[i + 1] = d[1];
        }
        float w = image.getWidth(), h = image.getHeight();
        Matrix m = new Matrix();
        if (m.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, dst, 0, 4))
            canvas.drawBitmap(image, m, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /** GetMap of the extent (in crs); the image is asked in the service's system and drawn into the extent. */
    @Override
    public Bitmap requestImage(double[] extent, Crs crs, int width, int height, int dpi, int[] layerIds, Cancel cancel) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Crs target = crs != null && crs.wkid != 0 && crsCodes.contains("EPSG:" + crs.wkid) ? crs : this.crs;
        double[] corners = {extent[0], extent[3], extent[2], extent[3], extent[2], extent[1], extent[0], extent[1]};
        double[] e = corners.clone();
        if (crs != null && !crs.sameAs(target))
            crs.project(e, 0, 4, 2, target);
        double xMin = Math.min(Math.min(e[0], e[2]), Math.min(e[4], e[6])), xMax = Math.max(Math.max(e[0], e[2]), Math.max(e[4], e[6]));
        double yMin = Math.min(Math.min(e[1], e[3]), Math.min(e[5], e[7])), yMax = Math.max(Math.max(e[1], e[3]), Math.max(e[5], e[7]));
        if (Double.isNaN(xMin) || Double.isNaN(yMin))
            return result;
        boolean v13 = version.startsWith("1.3");
        boolean latLon = v13 && target.wkid == 4326;
        String code = target == Crs.WGS84 && !crsCodes.contains("EPSG:4326") ? "CRS:84" : "EPSG:" + target.wkid;
        StringBuilder q = new StringBuilder(url).append(Http.join(url)).append("SERVICE=WMS&REQUEST=GetMap&VERSION=")
                .append(version).append("&LAYERS=").append(String.join(",", layers)).append("&STYLES=")
                .append(v13 ? "&CRS=" : "&SRS=").append(code).append("&BBOX=")
                .append(latLon && !code.equals("CRS:84") ? yMin + "," + xMin + "," + yMax + "," + xMax
                        : xMin + "," + yMin + "," + xMax + "," + yMax)
                .append("&WIDTH=").append(width).append("&HEIGHT=").append(height)
                .append("&FORMAT=image/png&TRANSPARENT=TRUE");
        Bitmap image;
        try {
            byte[] bytes = Http.get(q.toString());
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException ex) {
            return result;
        }
        if (image == null)
            return result;
        // Places the image (xMin..xMax, yMin..yMax in target) into the requested extent.
        double[] src = {xMin, yMax, xMax, yMax, xMax, yMin, xMin, yMin};
        if (crs != null && !crs.sameAs(target))
            target.project(src, 0, 4, 2, crs);
        float[] dst = new float[8];
        for (int i = 0; i < 8; i += 2) {
            dst[i] = (float) ((src[i] - extent[0]) / (extent[2] - extent[0]) * width);
            dst[i + 1] = (float) ((extent[3] - src[i + 1]) / (extent[3] - extent[1]) * height);
        }
        Matrix m = new Matrix();
        float w = image.getWidth(), h = image.getHeight();
        if (m.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, dst, 0, 4))
            new Canvas(result).drawBitmap(image, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
