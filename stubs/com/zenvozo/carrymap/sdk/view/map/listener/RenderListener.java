// Stand-in for the map engine's RenderListener: told when the map view starts drawing its layers (it has a
// spatial reference and a size) and when it stops (no layers left, or detached).
package com.zenvozo.carrymap.sdk.view.map.listener;

import com.zenvozo.carrymap.sdk.view.map.MapView;

public interface RenderListener {
    void onBeginDraw(MapView mapView);

    void onEndDraw(MapView mapView);
}
