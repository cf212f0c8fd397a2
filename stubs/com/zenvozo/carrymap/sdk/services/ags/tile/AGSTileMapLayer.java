// Stand-in for the map engine's AGSTileMapLayer: a layer of the tiles of a cached ArcGIS map service at an
// address.
package com.zenvozo.carrymap.sdk.services.ags.tile;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.AgsService;
import com.zenvozo.carrymap.sdk.internal.ServiceLayers;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.MapViewRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.TileServiceRenderingParameters;

public class AGSTileMapLayer extends MapLayer {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "ags_tile";

    private final String url;
    private final TileServiceRenderingParameters renderingParameters;
    /** How long downloaded tiles are good for, in seconds. */
    private final int cacheTime;
    private transient AgsService service;

    public AGSTileMapLayer(String url) {
        this(url, new TileServiceRenderingParameters(), 0);
    }

    public AGSTileMapLayer(String url, TileServiceRenderingParameters renderingParameters, int cacheTime) {
        this.url = url;
        this.renderingParameters = renderingParameters;
        this.cacheTime = cacheTime;
    }

    @Override
    public String getSource() {
        return url;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return service == null ? "" : service.name;
    }

    @Override
    public SpatialReference getSpatialReference() {
        return ServiceLayers.spatialReference(service);
    }

    @Override
    public Envelope getFullExtent() {
        return ServiceLayers.fullExtent(service);
    }

    @Override
    protected void onLoad() {
        AgsService s = new AgsService(url);
        if (!s.connect() || !s.isTiled())
            throw new IllegalStateException("Not a cached map service: " + url);
        service = s;
    }

    @Override
    protected MapRenderer createRenderer(MapController mapController) {
        return new MapViewRenderer(mapController, service);
    }
}
