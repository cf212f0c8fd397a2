// Stand-in for the map engine's ArcGIS map service description: the service's JSON (f=json) as read by Gson:
// names, document info, spatial reference, extents, tiling and layers.
package com.zenvozo.carrymap.sdk.services.ags.model.data;

import com.google.gson.annotations.SerializedName;
import com.zenvozo.carrymap.sdk.services.ags.model.AGSLayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Data implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class DocumentInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("Title")
        private String title;
        @SerializedName("Author")
        private String author;

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }
    }

    public static class SpatialReference implements Serializable {
        private static final long serialVersionUID = 1L;
        private int wkid;
        private int latestWkid;
        private String wkt;

        public int getWkid() {
            return wkid;
        }

        /** The current code of the system (latestWkid when the service gives one). */
        public int getLatestWkid() {
            return latestWkid != 0 ? latestWkid : wkid;
        }

        public String getWkt() {
            return wkt;
        }
    }

    public static class Extent implements Serializable {
        private static final long serialVersionUID = 1L;
        public double xmin, ymin, xmax, ymax;
        public SpatialReference spatialReference;
    }

    public static class TileInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public int rows, cols, dpi;
        public String format;
        public Point origin;
        public SpatialReference spatialReference;
        public List<Lod> lods = new ArrayList<>();
    }

    public static class Point implements Serializable {
        private static final long serialVersionUID = 1L;
        public double x, y;
    }

    public static class Lod implements Serializable {
        private static final long serialVersionUID = 1L;
        public int level;
        public double resolution, scale;
    }

    private String mapName;
    private String serviceDescription;
    private String description;
    private String copyrightText;
    private DocumentInfo documentInfo;
    private SpatialReference spatialReference;
    private boolean singleFusedMapCache;
    private TileInfo tileInfo;
    private Extent initialExtent;
    private Extent fullExtent;
    private List<AGSLayer> layers = new ArrayList<>();

    public String getMapName() {
        return mapName;
    }

    public String getDescription() {
        return description != null && !description.isEmpty() ? description : serviceDescription;
    }

    public String getCopyrightText() {
        return copyrightText;
    }

    public DocumentInfo getDocumentInfo() {
        return documentInfo != null ? documentInfo : new DocumentInfo();
    }

    public SpatialReference getSpatialReference() {
        return spatialReference != null ? spatialReference : new SpatialReference();
    }

    public boolean isSingleFusedMapCache() {
        return singleFusedMapCache;
    }

    public TileInfo getTileInfo() {
        return tileInfo;
    }

    public Extent getInitialExtent() {
        return initialExtent;
    }

    public Extent getFullExtent() {
        return fullExtent;
    }

    public List<AGSLayer> getLayers() {
        return layers != null ? layers : new ArrayList<>();
    }
}
