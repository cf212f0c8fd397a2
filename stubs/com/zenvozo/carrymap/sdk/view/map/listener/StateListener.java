// Stand-in for the map engine's StateListener: told when the map's spatial reference or full extent changes.
package com.zenvozo.carrymap.sdk.view.map.listener;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.view.map.MapView;

public interface StateListener {
    void onSpatialReferenceChanged(MapView mapView, SpatialReference spatialReference);

    void onFullExtentChanged(MapView mapView, Envelope fullExtent);
}
