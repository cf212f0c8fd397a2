// Part of the map engine stand-in: the engine object of an ArcGIS REST map service (or a folder of services) at
// a URL: its description (f=json), tiles of a cached service (/tile/level/row/column) or images of an extent
// (/export), fetched over HTTP.
package com.zenvozo.carrymap.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.google.gson.Gson;
import com.zenvozo.carrymap.sdk.services.ags.model.AGSLayer;
import com.zenvozo.carrymap.sdk.services.ags.model.data.Data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AgsService extends TileGrid {
    public final String url;
    private JSONObject json;
    private Data data;
    private boolean tiled;

    public AgsService(String url) {
        this.url = clean(url);
        name = this.url;
    }

    /** The URL without its query and trailing slashes. */
    public static String clean(String url) {
        String u = url.trim();
        int q = u.indexOf('?');
        if (q >= 0)
            u = u.substring(0, q);
        while (u.endsWith("/"))
            u = u.substring(0, u.length() - 1);
        return u;
    }

    /** Reads the service's (or folder's) description; false when it can't. */
    public synchronized boolean connect() {
        try {
            JSONObject j = new JSONObject(Http.getText(url + "?f=json"));
            if (j.has("error"))
                return false;
            json = j;
            data = new Gson().fromJson(j.toString(), Data.class);
            setUp();
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            return false;
        }
    }

    public synchronized boolean isConnected() {
        return json != null;
    }

    public synchronized Data data() {
        return data;
    }

    /** A folder of services rather than a map service. */
    public synchronized boolean isDirectory() {
        return json != null && !json.has("mapName") && (json.has("folders") || json.has("services"));
    }

    public synchronized boolean isTiled() {
        return tiled;
    }

    private void setUp() {
        if (isDirectory())
            return;
        String title = data.getDocumentInfo().getTitle();
        name = data.getMapName() != null && !data.getMapName().isEmpty() ? data.getMapName()
                : title != null ? title : url;
        description = data.getDescription() == null ? "" : data.getDescription();
        crs = crsOf(data.getSpatialReference());
        Data.Extent full = data.getFullExtent(), initial = data.getInitialExtent();
        if (full != null)
            fullExtent = new double[]{full.xmin, full.ymin, full.xmax, full.ymax};
        if (initial != null)
            initialExtent = new double[]{initial.xmin, initial.ymin, initial.xmax, initial.ymax};
        Data.TileInfo info = data.getTileInfo();
        tiled = data.isSingleFusedMapCache() && info != null && info.origin != null && !info.lods.isEmpty();
        if (tiled) {
            if (info.spatialReference != null && crsOf(info.spatialReference) != null)
                crs = crsOf(info.spatialReference);
            originX = info.origin.x;
            originY = info.origin.y;
            tileSize = info.cols > 0 ? info.cols : 256;
            int last = 0;
            for (Data.Lod lod : info.lods)
                last = Math.max(last, lod.level);
            resolutions = new double[last + 1];
            minLevel = last;
            for (Data.Lod lod : info.lods) {
                resolutions[lod.level] = lod.resolution;
                minLevel = Math.min(minLevel, lod.level);
            }
            for (int i = 0; i < minLevel; i++)
                resolutions[i] = resolutions[minLevel] * Math.pow(2, minLevel - i);
        }
    }

    private static Crs crsOf(Data.SpatialReference sr) {
        if (sr.getLatestWkid() != 0)
            return Crs.fromEpsg(sr.getLatestWkid());
        return sr.getWkt() != null ? Crs.fromWkt(sr.getWkt()) : null;
    }

    /** The URLs of the folder's sub-folders. */
    public synchronized List<String> directories() {
        List<String> urls = new ArrayList<>();
        JSONArray folders = json == null ? null : json.optJSONArray("folders");
        for (int i = 0; folders != null && i < folders.length(); i++) {
            String folder = folders.optString(i);
            urls.add(root() + "/" + folder);
        }
        return urls;
    }

    /** The URLs of the folder's map services. */
    public synchronized List<String> mapServices() {
        List<String> urls = new ArrayList<>();
        JSONArray services = json == null ? null : json.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (service != null && "MapServer".equals(service.optString("type")))
                urls.add(root() + "/" + service.optString("name") + "/MapServer");
        }
        return urls;
    }

    /** The services root (…/rest/services) that folder and service names are relative to. */
    private String root() {
        int i = url.toLowerCase(Locale.ROOT).indexOf("/rest/services");
        return i < 0 ? url : url.substring(0, i + "/rest/services".length());
    }

    @Override
    public boolean isValid() {
        return isConnected();
    }

    /** The layers shown at first (their default visibility). */
    @Override
    public int[] layerIds() {
        List<Integer> ids = new ArrayList<>();
        if (data != null) {
            for (AGSLayer layer : data.getLayers()) {
                if (layer.isVisible())
                    ids.add(layer.getId());
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ids.get(i);
        return result;
    }

    @Override
    protected byte[] loadTile(int level, int column, int row) throws IOException {
        return Http.getCached(url + "/tile/" + level + "/" + row + "/" + column);
    }

    @Override
    public void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        paint(canvas, viewport, cancel, null);
    }

    /** Tiles of a cached service; else one exported image of the viewport with the layers of the ids. */
    @Override
    public void paint(Canvas canvas, Viewport viewport, Cancel cancel, int[] layerIds) {
        if (tiled) {
            super.paint(canvas, viewport, cancel);
            return;
        }
        double[] e = viewport.extent();
        Bitmap image = export(e, viewport.crs, viewport.width, viewport.height, (int) viewport.dpi, layerIds);
        if (image == null)
            return;
        float[] dst = new float[8];
        double[] corners = {e[0], e[3], e[2], e[3], e[2], e[1], e[0], e[1]};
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

    @Override
    public Bitmap requestImage(double[] extent, Crs crs, int width, int height, int dpi, int[] layerIds, Cancel cancel) {
        if (tiled)
            return super.requestImage(extent, crs, width, height, dpi, layerIds, cancel);
        Bitmap image = export(extent, crs, width, height, dpi, layerIds);
        return image != null ? image : Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    }

    /** The service's image of the extent (in crs, or the service's when that has no code); null when it fails. */
    private Bitmap export(double[] extent, Crs crs, int width, int height, int dpi, int[] layerIds) {
        Crs target = crs != null && crs.wkid != 0 ? crs : this.crs;
        double[] e = extent.clone();
        if (crs != null && target != null && !crs.sameAs(target))
            crs.project(e, 0, 2, 2, target);
        StringBuilder q = new StringBuilder(url).append("/export?f=image&format=png32&transparent=true")
                .append("&bbox=").append(e[0]).append(',').append(e[1]).append(',').append(e[2]).append(',').append(e[3])
                .append("&size=").append(Math.max(1, width)).append(',').append(Math.max(1, height))
                .append("&dpi=").append(dpi > 0 ? dpi : 96);
        if (target != null && target.wkid != 0)
            q.append("&bboxSR=").append(target.wkid).append("&imageSR=").append(target.wkid);
        if (layerIds != null) {
            q.append("&layers=show:");
            for (int i = 0; i < layerIds.length; i++)
                q.append(i == 0 ? "" : ",").append(layerIds[i]);
        }
        try {
            byte[] bytes = Http.get(q.toString());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e1) {
            return null;
        }
    }
}
