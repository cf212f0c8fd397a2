// Stand-in for the map engine's IdentifyParameters: where an identify looks (a point, or a geometry, with a
// tolerance in pixels) and whether found features bring their geometry.
package com.zenvozo.carrymap.sdk.identify;

import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;

import java.io.Serializable;

public class IdentifyParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    private final GeoPoint geoPoint;
    private final Geometry identifyGeometry;
    private final int tolerance;
    private final boolean returnGeometry;

    public IdentifyParameters(GeoPoint geoPoint, Geometry identifyGeometry, int tolerance, boolean returnGeometry) {
        this.geoPoint = geoPoint;
        this.identifyGeometry = identifyGeometry == null ? geoPoint.toGeometry() : identifyGeometry;
        this.tolerance = tolerance;
        this.returnGeometry = returnGeometry;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public Geometry getIdentifyGeometry() {
        return identifyGeometry;
    }

    public int getTolerance() {
        return tolerance;
    }

    public boolean isReturnGeometry() {
        return returnGeometry;
    }
}
