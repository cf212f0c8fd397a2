// Stand-in for the map engine's MapCamera: where the map view is to look: an extent to fit, or a center with
// an optional scale (planar or geodesic) and rotation; applied by MapView.setMapCamera or transform.
package com.zenvozo.carrymap.sdk.map;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.Viewport;
import com.zenvozo.carrymap.sdk.view.map.MapView;

public class MapCamera {
    public enum ScaleType {
        PLANAR,
        GEODESICAL
    }

    private Envelope envelope;
    private GeoPoint point;
    private Double scale;
    private ScaleType scaleType = ScaleType.PLANAR;
    private Double rotation;
    private boolean animated;
    private boolean expandFullExtent = true;

    public MapCamera(Envelope envelope) {
        this.envelope = envelope;
    }

    public MapCamera(GeoPoint point) {
        this.point = point;
    }

    public MapCamera(GeoPoint point, double scale, ScaleType scaleType) {
        this(point);
        this.scale = scale;
        this.scaleType = scaleType;
    }

    public MapCamera(GeoPoint point, double scale, ScaleType scaleType, double rotation) {
        this(point, scale, scaleType);
        this.rotation = rotation;
    }

    public MapCamera(double scale, ScaleType scaleType) {
        this.scale = scale;
        this.scaleType = scaleType;
    }

    /** The geodesic scale and the rotation, about the current center. */
    public MapCamera(double scale, Double rotation) {
        this(scale, ScaleType.GEODESICAL);
        this.rotation = rotation;
    }

    public MapCamera animate() {
        animated = true;
        return this;
    }

    public boolean isAnimated() {
        return animated;
    }

    /** Whether the camera may look outside the map's full extent (the map view keeps it inside when it checks). */
    public MapCamera expandFullExtent(boolean expandFullExtent) {
        this.expandFullExtent = expandFullExtent;
        return this;
    }

    public boolean isExpandFullExtent() {
        return expandFullExtent;
    }

    public void transform(MapView mapView) {
        mapView.setMapCamera(this, true);
    }

    /** The viewport this camera makes of the current one (whose state is given, in the map's reference). */
    public Viewport move(Viewport viewport, MapState state) {
        SpatialReference sr = state.getSpatialReference();
        double x = viewport.centerX, y = viewport.centerY, resolution = viewport.resolution;
        double angle = rotation != null ? rotation : viewport.rotation;
        if (envelope != null && !envelope.isEmpty()) {
            Envelope e = envelope.getSpatialReference() == null ? envelope : envelope.castToProjection(sr);
            x = (e.getXMin() + e.getXMax()) / 2;
            y = (e.getYMin() + e.getYMax()) / 2;
            if (e.getWidth() > 0 || e.getHeight() > 0)
                resolution = viewport.resolutionToFit(e.getWidth(), e.getHeight());
        }
        if (point != null) {
            GeoPoint p = point.getSpatialReference() == null ? point : point.castToProjection(sr);
            x = p.x;
            y = p.y;
        }
        if (scale != null && scale > 0) {
            resolution = scaleType == ScaleType.PLANAR ? viewport.resolutionOf(scale)
                    : resolution * scale / state.getGeodesicalScale();
        }
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(resolution) || Double.isInfinite(resolution)
                || resolution <= 0)
            return viewport;
        return viewport.moved(x, y, resolution, angle);
    }
}
