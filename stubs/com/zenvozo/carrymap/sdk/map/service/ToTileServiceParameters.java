// Stand-in for the map engine's ToTileServiceParameters: how an image service is cut into tiles: the grid's
// origin (null: the full extent's top left), the scales (or resolutions) of its levels, tile size, dpi,
// compression, and the layers (with definitions) the tiles show.
package com.zenvozo.carrymap.sdk.map.service;

import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToTileServiceParameters implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The scale of the first level of the usual web tile pyramid (256 pixel tiles at 96 dpi). */
    private static final double WORLD_SCALE = 591657527.591555;

    private GeoPoint origin;
    private final List<Integer> layerIds = new ArrayList<>();
    private final Map<Integer, QueryFilter> layerDefs = new HashMap<>();
    private final List<Double> scales = new ArrayList<>();
    private final List<Double> resolutions = new ArrayList<>();
    private int dpi = 96;
    private int tileSize = 256;
    private boolean compress;

    /** The levels of the usual web tile pyramid (20 scales, each half the one before). */
    public static ToTileServiceParameters getDefaultParameters() {
        ToTileServiceParameters parameters = new ToTileServiceParameters();
        for (int level = 0; level < 20; level++)
            parameters.scales.add(WORLD_SCALE / (1 << level));
        return parameters;
    }

    public GeoPoint getOrigin() {
        return origin;
    }

    public List<Integer> getLayerIds() {
        return layerIds;
    }

    public Map<Integer, QueryFilter> getLayerDefs() {
        return layerDefs;
    }

    public List<Double> getScales() {
        return scales;
    }

    public List<Double> getResolutions() {
        return resolutions;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public int getTileSize() {
        return tileSize;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }
}
