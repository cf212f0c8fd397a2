// Stand-in for the map engine's GPKGRow: a feature of a GeoPackage layer (its key) found among the layer's rows,
// with its caption (display field value, else Name, else the key), geometry and label point.
package com.zenvozo.carrymap.sdk.gpkg.row;

import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.detected.Detectable;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.geometry.TopologicalOperator;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;

public class GPKGRow implements DetectRow {
    private static final long serialVersionUID = 1L;

    private final GPKGMapLayer mapLayer;
    private final long oid;
    private final String caption;

    public GPKGRow(GPKGMapLayer mapLayer, long oid, String caption) {
        this.mapLayer = mapLayer;
        this.oid = oid;
        this.caption = caption;
    }

    @Override
    public long getOid() {
        return oid;
    }

    /** The layer's feature layer. */
    @Override
    public FeatureLayer getLayer() {
        mapLayer.load();
        return mapLayer.getFeatureLayer();
    }

    @Override
    public String getLayerUid() {
        FeatureLayer layer = getLayer();
        return layer == null ? null : layer.getUid();
    }

    @Override
    public String getLayerCaption() {
        return mapLayer.titleObservable.getCurrentValue();
    }

    @Override
    public Geometry getGeometry() {
        FeatureClass featureClass = mapLayer.getFeatureClass();
        return featureClass == null ? null : featureClass.getGeometry(oid, null);
    }

    @Override
    public Envelope getClusterExtent() {
        return null;
    }

    @Override
    public Double getDistanceToPoint() {
        return null;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public GeoPoint getLabelPoint() {
        Geometry geometry = getGeometry();
        return geometry == null ? null : TopologicalOperator.findLabelPoint(geometry);
    }

    @Override
    public GeoPoint getLabelPoint(SpatialReference spatialReference) {
        GeoPoint point = getLabelPoint();
        return point == null || spatialReference == null ? point : point.castToProjection(spatialReference);
    }

    /** The GeoPackage layer of the row. */
    @Override
    public GPKGMapLayer getDetectable() {
        return mapLayer;
    }
}
