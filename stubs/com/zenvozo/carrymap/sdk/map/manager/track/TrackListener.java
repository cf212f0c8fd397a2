// Stand-in for the map engine's TrackListener: told when track recording starts and stops (with the recorded
// line), when the line grows, and when no location provider is available.
package com.zenvozo.carrymap.sdk.map.manager.track;

import com.zenvozo.carrymap.sdk.geometry.Geometry;

public interface TrackListener {
    void onStartTrack();

    void onStopTrack(Geometry geometry);

    void onGeometryChanged(Geometry geometry);

    void onProvidersNotAvailable();
}
