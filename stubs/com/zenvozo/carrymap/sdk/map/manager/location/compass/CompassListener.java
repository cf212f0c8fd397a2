// Stand-in for the map engine's CompassListener: told of the compass direction and bearing (degrees from
// north), and when compass tracking starts and stops.
package com.zenvozo.carrymap.sdk.map.manager.location.compass;

public interface CompassListener {
    void onCompassChanged(Direction direction, float bearing);

    void onStartTrack();

    void onStopTrack();
}
