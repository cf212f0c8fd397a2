// Stand-in for the map engine's GPSWayPoint: a GPX waypoint, a point with its metadata.
package com.zenvozo.carrymap.sdk.gps;

import java.io.Serializable;

public class GPSWayPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private GPSMetadata metadata = new GPSMetadata();
    private GPSPoint point;

    public GPSMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(GPSMetadata metadata) {
        this.metadata = metadata;
    }

    public GPSPoint getPoint() {
        return point;
    }

    public void setPoint(GPSPoint point) {
        this.point = point;
    }
}
