// Stand-in for the map engine's AGS: a client of an ArcGIS REST address, a map service or a folder of services:
// connects (reads its f=json description), lists a folder's sub-folders and map services, describes a service
// and draws its preview.
package com.zenvozo.carrymap.sdk.services.ags;

import android.graphics.Bitmap;

import com.zenvozo.carrymap.sdk.internal.AgsService;
import com.zenvozo.carrymap.sdk.services.ags.model.data.Data;

import java.util.List;

public class AGS {
    /** The name and address of a map service. */
    public static class Info {
        private final String name;
        private final String url;

        Info(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    private final AgsService service;
    private Info info;

    public AGS(String url) {
        service = new AgsService(url);
    }

    /** The address without query and trailing slash. */
    public String getUrl() {
        return service.url;
    }

    public boolean connect() {
        return service.connect();
    }

    public boolean isConnect() {
        return service.isConnected();
    }

    public boolean isDirectory() {
        return service.isDirectory();
    }

    public List<String> getDirectories() {
        return service.directories();
    }

    public List<String> getMapServices() {
        return service.mapServices();
    }

    /** Connects if needed and takes the service's name and address; false when it can't. */
    public boolean loadInfo() {
        if (!service.isConnected() && !service.connect())
            return false;
        info = new Info(service.name, service.url);
        return true;
    }

    public boolean isLoadInfo() {
        return info != null;
    }

    public Info getInfo() {
        return info;
    }

    public Data getData() {
        return service.data();
    }

    /** An image of the service's initial (or full) extent at the size; null when the service can't give one. */
    public Bitmap getPreview(int width, int height) throws InterruptedException {
        if (!service.isConnected() && !service.connect())
            return null;
        double[] extent = service.initialExtent != null ? service.initialExtent : service.fullExtent;
        if (Double.isNaN(extent[0]))
            return null;
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
        return service.requestImage(extent, service.crs, width, height, 96, service.layerIds(), null);
    }
}
