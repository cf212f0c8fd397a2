// Stand-in for the map engine's SimpleClickListener: the map view's click listener (a tap, a long press on
// the map); both do nothing unless overridden.
package com.zenvozo.carrymap.sdk.view.map.listener;

import com.zenvozo.carrymap.sdk.map.touch.TouchEvent;
import com.zenvozo.carrymap.sdk.view.map.MapView;

public abstract class SimpleClickListener {
    public void onClick(MapView mapView, TouchEvent event) {
    }

    public void onLongClick(MapView mapView, TouchEvent event) {
    }
}
