// Stand-in for the map engine's SimpleTransformationListener: a TransformationListener doing nothing.
package com.zenvozo.carrymap.sdk.view.map.listener;

import com.zenvozo.carrymap.sdk.map.MapState;
import com.zenvozo.carrymap.sdk.view.map.MapView;

public abstract class SimpleTransformationListener implements TransformationListener {
    @Override
    public void onExtentChanged(MapView mapView, MapState mapState) {
    }

    @Override
    public void onScaleChanged(MapView mapView, double oldScale, double newScale) {
    }

    @Override
    public void onRotationChanged(MapView mapView, double newAngle, double oldAngle) {
    }

    @Override
    public void onRealScaleChanged(MapView mapView, double newRealScale) {
    }

    @Override
    public void onDrawStateChanged(MapView mapView, boolean drawStarted) {
    }
}
