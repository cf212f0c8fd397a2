// Stand-in for the map engine's GPSPoint: a GPS fix (latitude, longitude, elevation, NaN when unknown, and
// time) as written to a GPX track.
package com.zenvozo.carrymap.sdk.gps;

import java.io.Serializable;
import java.util.Calendar;

public class GPSPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude, longitude, elevation;
    private final Calendar date;

    public GPSPoint(double latitude, double longitude, double elevation, Calendar date) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.date = date;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getElevation() {
        return elevation;
    }

    public Calendar getDate() {
        return date;
    }
}
