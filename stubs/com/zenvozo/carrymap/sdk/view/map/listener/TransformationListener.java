// Stand-in for the map engine's TransformationListener: told when the map view's extent, scale or rotation
// changes, and when drawing starts or stops.
package com.zenvozo.carrymap.sdk.view.map.listener;

import com.zenvozo.carrymap.sdk.map.MapState;
import com.zenvozo.carrymap.sdk.view.map.MapView;

public interface TransformationListener {
    void onExtentChanged(MapView mapView, MapState mapState);

    void onScaleChanged(MapView mapView, double oldScale, double newScale);

    void onRotationChanged(MapView mapView, double newAngle, double oldAngle);

    /** The geodesic (true) scale changed. */
    void onRealScaleChanged(MapView mapView, double newRealScale);

    void onDrawStateChanged(MapView mapView, boolean drawStarted);
}
