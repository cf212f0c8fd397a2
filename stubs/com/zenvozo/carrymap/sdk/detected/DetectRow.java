// Stand-in for the map engine's DetectRow: a feature found (by identify or search) in a layer: its key,
// geometry, caption and where to put its label.
package com.zenvozo.carrymap.sdk.detected;

import com.zenvozo.carrymap.sdk.carto.Layer;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;

import java.io.Serializable;

public interface DetectRow extends Serializable {
    long getOid();

    String getLayerUid();

    String getLayerCaption();

    Layer getLayer();

    Geometry getGeometry();

    /** The extent of the features a cluster row stands for; null for a single feature. */
    Envelope getClusterExtent();

    /** Distance from the point that found the row; null when unknown. */
    Double getDistanceToPoint();

    String getCaption();

    GeoPoint getLabelPoint();

    GeoPoint getLabelPoint(SpatialReference spatialReference);

    Detectable getDetectable();
}
