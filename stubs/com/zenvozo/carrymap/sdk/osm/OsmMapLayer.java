// Stand-in for the map engine's OsmMapLayer: a base layer of OpenStreetMap-style XYZ tiles from the address it
// is given (a template with {z}/{x}/{y}, or a server root the template is added to), Web Mercator.
package com.zenvozo.carrymap.sdk.osm;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.ServiceLayers;
import com.zenvozo.carrymap.sdk.internal.WebTiles;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.MapViewRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.TileServiceRenderingParameters;

public class OsmMapLayer extends MapLayer {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "osm";
    private static final int MAX_ZOOM = 19;

    private final String pointer;
    private final TileServiceRenderingParameters renderingParameters;
    /** How long downloaded tiles are good for, in seconds. */
    private final int cacheTime;
    private transient WebTiles tiles;

    public OsmMapLayer(String pointer) {
        this(pointer, new TileServiceRenderingParameters(), 0);
    }

    public OsmMapLayer(String pointer, TileServiceRenderingParameters renderingParameters, int cacheTime) {
        this.pointer = pointer;
        this.renderingParameters = renderingParameters;
        this.cacheTime = cacheTime;
    }

    @Override
    public String getSource() {
        return pointer;
    }

    @Override
    public String getType() {
        return TYPE;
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
        String template = pointer.contains("{z}") ? pointer
                : pointer.replaceAll("/+$", "") + "/{z}/{x}/{y}.png";
        tiles = new WebTiles(template, MAX_ZOOM);
    }

    @Override
    protected MapRenderer createRenderer(MapController mapController) {
        return new MapViewRenderer(mapController, tiles);
    }
}
