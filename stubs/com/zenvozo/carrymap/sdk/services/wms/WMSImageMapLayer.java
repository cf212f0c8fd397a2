// Stand-in for the map engine's WMSImageMapLayer: a layer of the images of an OGC WMS at an address (all its
// named layers), asked for the view, or cut into cached tiles when tile parameters are given.
package com.zenvozo.carrymap.sdk.services.wms;

import androidx.annotation.NonNull;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.ServiceLayers;
import com.zenvozo.carrymap.sdk.internal.ServiceObject;
import com.zenvozo.carrymap.sdk.internal.WmsService;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.MapViewRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.TileServiceRenderingParameters;
import com.zenvozo.carrymap.sdk.map.service.ToTileServiceParameters;

public class WMSImageMapLayer extends MapLayer {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "wms";

    private final String url;
    private final ToTileServiceParameters toTileParameters;
    private final TileServiceRenderingParameters renderingParameters;
    /** How long downloaded images are good for, in seconds. */
    private final int cacheTime;
    private transient WmsService service;
    private transient ServiceObject painter;

    public WMSImageMapLayer(String url) {
        this(url, null, null, 0);
    }

    public WMSImageMapLayer(String url, ToTileServiceParameters toTileParameters,
                            TileServiceRenderingParameters renderingParameters, int cacheTime) {
        this.url = url;
        this.toTileParameters = toTileParameters;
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

    /** The service's title once loaded ("" before). */
    @NonNull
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
        WmsService s = new WmsService(url);
        if (!s.connect())
            throw new IllegalStateException("No WMS at " + url);
        service = s;
        painter = toTileParameters == null ? s : ServiceLayers.toTiles(s, toTileParameters, null);
    }

    @Override
    protected MapRenderer createRenderer(MapController mapController) {
        return new MapViewRenderer(mapController, painter);
    }
}
