// Stand-in for the map engine's IdentifyRow: a feature the engine found in a feature layer (by identify, or by
// a search), with its key, caption, geometry and distance from where it was found.
package com.zenvozo.carrymap.sdk.identify;

import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.detected.Detectable;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.geometry.TopologicalData;
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator;
import com.zenvozo.carrymap.sdk.map.service.MapServiceLayerFeature;

import java.util.Map;

public class IdentifyRow implements DetectRow {
    private static final long serialVersionUID = 1L;

    private final Detectable detectable;
    private final FeatureLayer layer;
    private final long oid;
    private final String caption;
    private final Geometry geometry;
    private final Double distance;
    private final GeoPoint labelPoint;

    /** A feature an identify found in the layer. */
    public IdentifyRow(MapServiceLayerFeature feature, FeatureLayer layer, TopologicalData distance) {
        Long oid = feature.getOid();
        Map<String, Object> attributes = feature.getAttributes();
        Object display = feature.getDisplayFieldName() == null ? null : attributes.get(feature.getDisplayFieldName());
        this.detectable = feature.getIdentifiable();
        this.layer = layer;
        this.oid = oid == null ? 0 : oid;
        this.caption = display != null ? display.toString() : feature.getName();
        this.geometry = feature.getGeometry();
        this.distance = distance == null ? null : distance.getDistance();
        this.labelPoint = feature.getLabelPoint();
    }

    /** A feature the engine found in the layer's table. */
    public IdentifyRow(Detectable detectable, FeatureLayer layer, long oid, String caption, Geometry geometry, Double distance) {
        this.detectable = detectable;
        this.layer = layer;
        this.oid = oid;
        this.caption = caption;
        this.geometry = geometry;
        this.distance = distance;
        this.labelPoint = null;
    }

    @Override
    public long getOid() {
        return oid;
    }

    @Override
    public String getLayerUid() {
        return layer == null ? null : layer.getUid();
    }

    @Override
    public String getLayerCaption() {
        return layer == null ? null : layer.getName();
    }

    @Override
    public FeatureLayer getLayer() {
        return layer;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    public Envelope getClusterExtent() {
        return null;
    }

    @Override
    public Double getDistanceToPoint() {
        return distance;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    /** Where the label goes: on the feature, else where it was found. */
    @Override
    public GeoPoint getLabelPoint() {
        GeoPoint point = geometry == null ? null : TopologicalOperator.findLabelPoint(geometry);
        return point != null ? point : labelPoint;
    }

    @Override
    public GeoPoint getLabelPoint(SpatialReference spatialReference) {
        GeoPoint point = getLabelPoint();
        return point == null ? null : point.castToProjection(spatialReference);
    }

    @Override
    public Detectable getDetectable() {
        return detectable;
    }
}
