// Stand-in for the map engine's TopologicalData: the result of a distance query, the distance and the
// nearest point of the geometry.
package com.zenvozo.carrymap.sdk.geometry;

import java.io.Serializable;

public class TopologicalData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double distance;
    private final GeoPoint point;

    public TopologicalData(double distance, GeoPoint point) {
        this.distance = distance;
        this.point = point;
    }

    public double getDistance() {
        return distance;
    }

    public GeoPoint getPoint() {
        return point;
    }
}
