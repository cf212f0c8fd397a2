// Stand-in for the map engine's LayerListener: told when the map view adds, loads and removes layers, is
// initialized again, and meets a layer that can't be drawn with the others.
package com.zenvozo.carrymap.sdk.view.map.listener;

import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.view.map.MapView;

public interface LayerListener {
    void onAdded(MapView mapView, MapLayer mapLayer);

    void onLoaded(MapView mapView, MapLayer mapLayer, boolean isSuccessfully);

    void onRemoved(MapView mapView, MapLayer mapLayer);

    void onReinit(MapView mapView);

    void onConflict(MapView mapView, MapView.Conflict conflict);
}
