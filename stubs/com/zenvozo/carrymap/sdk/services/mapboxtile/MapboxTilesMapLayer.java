// Stand-in for the map engine's MapboxTilesMapLayer: a layer of the tiles of an .mbtiles file (SQLite), named by
// its metadata.
package com.zenvozo.carrymap.sdk.services.mapboxtile;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.MbTilesFile;
import com.zenvozo.carrymap.sdk.internal.ServiceLayers;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.MapViewRenderer;

public class MapboxTilesMapLayer extends MapLayer {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "mbtiles";

    private final String path;
    private transient MbTilesFile tiles;

    public MapboxTilesMapLayer(String path) {
        this.path = path;
    }

    @Override
    public String getSource() {
        return path;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /** The name in the file's metadata; empty when it has none (or before it loads). */
    @Override
    public String getName() {
        MbTilesFile file = tiles != null ? tiles : new MbTilesFile(path);
        return file.isValid() ? file.name : "";
    }

    @Override
    public SpatialReference getSpatialReference() {
        return ServiceLayers.spatialReference(tiles);
    }

    @Override
    public Envelope getFullExtent() {
        return ServiceLayers.fullExtent(tiles);
    }

    @Override
    protected void onLoad() {
        MbTilesFile file = new MbTilesFile(path);
        if (!file.isValid())
            throw new IllegalStateException("Not an mbtiles file: " + path);
        tiles = file;
    }

    @Override
    protected MapRenderer createRenderer(MapController mapController) {
        return new MapViewRenderer(mapController, tiles);
    }
}
