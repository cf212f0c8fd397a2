// Stand-in for the map engine's GPSWriter: writes GPS data element by element (waypoints, tracks of segments
// of points); a format writer (GPXWriter) gives the elements their form.
package com.zenvozo.carrymap.sdk.gps;

import com.zenvozo.carrymap.sdk.RCNativeObject;

public abstract class GPSWriter extends RCNativeObject {
    /** Opens a track; its metadata and segments follow, endElement closes it. */
    public abstract void beginTrack();

    /** Opens a segment of the open track; its points follow, endElement closes it. */
    public abstract void beginTrackSegment();

    /** Closes the innermost open element. */
    public abstract void endElement();

    /** The metadata of the open track, or of the whole file outside a track. */
    public abstract void writeMetadata(GPSMetadata metadata);

    /** A point of the open segment. */
    public abstract void writePoint(GPSPoint point);

    public abstract void writeWayPoint(GPSWayPoint wayPoint);
}
