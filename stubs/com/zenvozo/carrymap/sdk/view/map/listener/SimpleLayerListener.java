// Stand-in for the map engine's SimpleLayerListener: a LayerListener doing nothing; onLoaded hands the result
// to onLayerLoaded.
package com.zenvozo.carrymap.sdk.view.map.listener;

import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.view.map.MapView;

public abstract class SimpleLayerListener implements LayerListener {
    @Override
    public void onAdded(MapView mapView, MapLayer mapLayer) {
    }

    @Override
    public void onLoaded(MapView mapView, MapLayer mapLayer, boolean isSuccessfully) {
        onLayerLoaded(mapLayer, isSuccessfully);
    }

    public void onLayerLoaded(MapLayer layer, boolean isSuccessfully) {
    }

    @Override
    public void onRemoved(MapView mapView, MapLayer mapLayer) {
    }

    @Override
    public void onReinit(MapView mapView) {
    }

    @Override
    public void onConflict(MapView mapView, MapView.Conflict conflict) {
    }
}
