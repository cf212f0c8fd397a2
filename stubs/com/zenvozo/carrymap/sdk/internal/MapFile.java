// Part of the map engine stand-in: the engine object behind a MapCatalog handle, a map file of the stand-in's own
// container: a zip holding map.json (format, uid, metadata: Name, Description, ...; wkid, extent, layer order;
// protection: SHA-256 of the password, allowed device ids, validity dates in ms, SHA-256 of the key), data.gpkg
// (the layers, with their styles) and optional preview.png and logo.png. Its data opens only once authorized.
package com.zenvozo.carrymap.sdk.internal;

import com.zenvozo.carrymap.sdk.SDK;
import com.zenvozo.carrymap.sdk.carto.GroupLayer;
import com.zenvozo.carrymap.sdk.carto.LayerSerializer;
import com.zenvozo.carrymap.sdk.carto.Layers;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geodatabase.Table;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class MapFile {
    public static final String META = "map.json", DATA = "data.gpkg", PREVIEW = "preview.png", LOGO = "logo.png";
    /** Protection flag bits, as ProtectionOptions reads them. */
    public static final int PASSWORD = 1, DEVICE_ID = 2, START_DATE = 4, EXPIRE_DATE = 8, KEY = 16;
    /** Authorization results, as CMFile.AuthorizationResult numbers them. */
    public static final int OK = 0, PASSWORD_REQUIRED = 1, INVALID_PASSWORD = 2, DEVICE_ID_REQUIRED = 3,
            DEVICE_ID_NOT_ALLOWED = 4, NOT_ALLOWED_BY_EXPIRE_DATE = 5, NOT_ALLOWED_BY_START_DATE = 6,
            NOT_ALLOWED_BY_KEY = 7;

    public final File file;
    public final JSONObject meta;
    private final JSONObject protection;
    private boolean authorized, keyAuthorized;

    /** Opens the file; throws when it is not a map file of this container. */
    public MapFile(String path) {
        file = new File(path);
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(META);
            if (entry == null || zip.getEntry(DATA) == null)
                throw new IllegalArgumentException("Not a map file: " + path);
            meta = new JSONObject(new String(read(zip, entry), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("Not a map file: " + path, e);
        }
        JSONObject p = meta.optJSONObject("protection");
        protection = p == null ? new JSONObject() : p;
    }

    public static MapFile of(long handle) {
        MapFile mapFile = Handles.get(handle, MapFile.class);
        if (mapFile == null)
            throw new IllegalStateException("No map catalog");
        return mapFile;
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The bytes of an entry, or null without it. */
    public byte[] entry(String name) {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(name);
            return entry == null ? null : read(zip, entry);
        } catch (IOException e) {
            return null;
        }
    }

    public int version() {
        return meta.optInt("format", 1);
    }

    public String uid() {
        return meta.optString("uid", "");
    }

    // ---- protection

    private String passwordHash() {
        return protection.optString("passwordSha256", "");
    }

    private JSONArray deviceIds() {
        JSONArray ids = protection.optJSONArray("deviceIds");
        return ids == null ? new JSONArray() : ids;
    }

    private String keyHash() {
        return protection.optString("keySha256", "");
    }

    public int flags() {
        int flags = 0;
        if (!passwordHash().isEmpty())
            flags |= PASSWORD;
        if (deviceIds().length() > 0)
            flags |= DEVICE_ID;
        if (protection.has("validFrom"))
            flags |= START_DATE;
        if (protection.has("validTo"))
            flags |= EXPIRE_DATE;
        if (!keyHash().isEmpty())
            flags |= KEY;
        return flags;
    }

    /** A validity date (milliseconds since 1970 in map.json) as a UTC calendar, or null. */
    public GregorianCalendar date(String name) {
        if (!protection.has(name))
            return null;
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(protection.optLong(name));
        return calendar;
    }

    /** Checks the dates, the device id and the password, in that order; then OK opens the data, or NOT_ALLOWED_BY_KEY leaves it to authorizeByKey. */
    public synchronized int authorize(String password, String deviceId) {
        authorized = false;
        long now = System.currentTimeMillis();
        if (protection.has("validFrom") && now < protection.optLong("validFrom"))
            return NOT_ALLOWED_BY_START_DATE;
        if (protection.has("validTo") && now > protection.optLong("validTo"))
            return NOT_ALLOWED_BY_EXPIRE_DATE;
        JSONArray ids = deviceIds();
        if (ids.length() > 0) {
            if (deviceId == null || deviceId.isEmpty())
                return DEVICE_ID_REQUIRED;
            boolean allowed = false;
            for (int i = 0; i < ids.length(); i++)
                allowed |= deviceId.equals(ids.optString(i));
            if (!allowed)
                return DEVICE_ID_NOT_ALLOWED;
        }
        String hash = passwordHash();
        if (!hash.isEmpty()) {
            if (password == null || password.isEmpty())
                return PASSWORD_REQUIRED;
            if (!hash.equalsIgnoreCase(sha256(password.getBytes(StandardCharsets.UTF_8))))
                return INVALID_PASSWORD;
        }
        authorized = true;
        return keyHash().isEmpty() ? OK : NOT_ALLOWED_BY_KEY;
    }

    public synchronized int authorizeByKey(byte[] key) {
        String hash = keyHash();
        keyAuthorized = hash.isEmpty() || key != null && hash.equalsIgnoreCase(sha256(key));
        return keyAuthorized ? OK : NOT_ALLOWED_BY_KEY;
    }

    public synchronized boolean isOpen() {
        return authorized && (keyHash().isEmpty() || keyAuthorized);
    }

    private void assertOpen() {
        if (!isOpen())
            throw new IllegalStateException("Access to the map file is denied");
    }

    public static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- contents

    /** The descriptive fields (map.json "metadata": Name, Description, Author, Publisher, Company, ...). */
    public HashMap<String, Object> metaInfo() {
        HashMap<String, Object> info = new HashMap<>();
        JSONObject metadata = meta.optJSONObject("metadata");
        for (Iterator<String> keys = metadata == null ? null : metadata.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            info.put(key, metadata.opt(key));
        }
        return info;
    }

    /** The GeoPackage of the map, taken out of the container into the cache; only once authorized. */
    public synchronized File dataFile() {
        assertOpen();
        String name = sha256((file.getAbsolutePath() + "|" + file.lastModified() + "|" + file.length())
                .getBytes(StandardCharsets.UTF_8));
        File folder = new File(SDK.getContext().getCacheDir(), "map_files");
        File data = new File(folder, name + ".gpkg");
        if (data.isFile())
            return data;
        folder.mkdirs();
        File part = new File(folder, name + ".part");
        try (ZipFile zip = new ZipFile(file); InputStream in = zip.getInputStream(zip.getEntry(DATA));
             OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            part.delete();
            throw new IllegalStateException("Can't read the map data", e);
        }
        if (!part.renameTo(data))
            throw new IllegalStateException("Can't read the map data");
        return data;
    }

    /** The map's GeoPackage opened (a new reference); only once authorized. */
    public GeoPackage openData() {
        try {
            return GeoPackage.open(dataFile(), true);
        } catch (IOException e) {
            throw new IllegalStateException("Can't open the map data", e);
        }
    }

    /**
     * The map: a feature layer (with its saved style) for each data set, in the order of map.json "layers" (names,
     * or groups {"name", "layers"}; without it every feature class), named by the metadata, in the spatial
     * reference of "wkid" (else the first layer's), with the "extent" [xmin, ymin, xmax, ymax] when given.
     */
    public com.zenvozo.carrymap.sdk.carto.Map loadMap() {
        GeoPackage gpkg = openData();
        try {
            com.zenvozo.carrymap.sdk.carto.Map map = new com.zenvozo.carrymap.sdk.carto.Map();
            JSONArray order = meta.optJSONArray("layers");
            if (order == null) {
                order = new JSONArray();
                for (String name : gpkg.dataSetNames())
                    order.put(name);
            }
            addLayers(gpkg, order, map.getLayers());
            Object name = metaInfo().get("Name");
            map.setName(name == null ? "" : name.toString());
            int wkid = meta.optInt("wkid", 0);
            SpatialReference sr = wkid != 0 ? new SpatialReference(wkid) : map.getSpatialReference();
            map.setSpatialReference(sr);
            JSONArray extent = meta.optJSONArray("extent");
            if (extent != null && extent.length() == 4)
                map.setFullExtent(new Envelope(extent.optDouble(0), extent.optDouble(1), extent.optDouble(2),
                        extent.optDouble(3), sr));
            return map;
        } finally {
            gpkg.release();
        }
    }

    private static void addLayers(GeoPackage gpkg, JSONArray order, Layers layers) {
        for (int i = 0; i < order.length(); i++) {
            JSONObject group = order.optJSONObject(i);
            if (group != null) {
                GroupLayer groupLayer = new GroupLayer(group.optString("name"));
                addLayers(gpkg, group.optJSONArray("layers") == null ? new JSONArray() : group.optJSONArray("layers"),
                        groupLayer.getLayers());
                layers.add(groupLayer);
                continue;
            }
            GpkgTable table = gpkg.openTable(order.optString(i));
            if (table == null || table.geometryColumn == null)
                continue;
            layers.add(LayerSerializer.load((FeatureClass) Table.of(table)));
        }
    }
}
