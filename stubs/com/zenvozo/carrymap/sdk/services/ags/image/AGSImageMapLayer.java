// Stand-in for the map engine's AGSImageMapLayer: a layer of the images (export) of a dynamic ArcGIS map service,
// cut into cached tiles as the parameters say, showing the service's layers that are visible.
package com.zenvozo.carrymap.sdk.services.ags.image;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.AgsService;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.ServiceLayers;
import com.zenvozo.carrymap.sdk.internal.TileServiceObject;
import com.zenvozo.carrymap.sdk.internal.Viewport;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.MapViewRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.TileServiceRenderingParameters;
import com.zenvozo.carrymap.sdk.map.service.ToTileServiceParameters;
import com.zenvozo.carrymap.sdk.services.ags.model.AGSLayer;

import java.util.ArrayList;
import java.util.List;

public class AGSImageMapLayer extends MapLayer implements IGroupLayer {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "ags_image";

    private final String url;
    private final ToTileServiceParameters toTileParameters;
    private final TileServiceRenderingParameters renderingParameters;
    /** How long downloaded images are good for, in seconds. */
    private final int cacheTime;
    private transient AgsService service;
    private transient List<AGSImageLayer> layers;
    private transient volatile TileServiceObject tiles;

    public AGSImageMapLayer(String url, ToTileServiceParameters toTileParameters,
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

    @Override
    public String getName() {
        return service == null ? null : service.name;
    }

    @Override
    public SpatialReference getSpatialReference() {
        return ServiceLayers.spatialReference(service);
    }

    @Override
    public Envelope getFullExtent() {
        return ServiceLayers.fullExtent(service);
    }

    /** The service's layers (empty before it loads). */
    @Override
    public List<AGSImageLayer> getLayers() {
        return layers == null ? new ArrayList<>() : layers;
    }

    @Override
    protected void onLoad() {
        AgsService s = new AgsService(url);
        if (!s.connect() || s.isDirectory())
            throw new IllegalStateException("No map service at " + url);
        List<AGSImageLayer> list = new ArrayList<>();
        for (AGSLayer layer : s.data().getLayers())
            list.add(new AGSImageLayer(layer, this));
        service = s;
        layers = list;
    }

    /** The ids of the visible layers. */
    private int[] visibleIds() {
        List<Integer> ids = new ArrayList<>();
        for (AGSImageLayer layer : getLayers()) {
            if (layer.isVisible())
                ids.add(layer.getId());
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ids.get(i);
        return result;
    }

    /** A layer was shown or hidden: new images are drawn. */
    void layersChanged() {
        tiles = null;
        MapRenderer renderer = getMapRenderer();
        if (renderer != null)
            renderer.invalidate();
    }

    /** Draws the images of the visible layers (tiles of them, with tile parameters). */
    private void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        AgsService s = service;
        if (s == null)
            return;
        if (toTileParameters == null) {
            s.paint(canvas, viewport, cancel, visibleIds());
            return;
        }
        TileServiceObject t = tiles;
        if (t == null)
            tiles = t = ServiceLayers.toTiles(s, toTileParameters, visibleIds());
        t.paint(canvas, viewport, cancel);
    }

    @Override
    protected MapRenderer createRenderer(MapController mapController) {
        return new MapViewRenderer(mapController, this::paint);
    }
}
