// Stand-in for the map engine's GPKGMapLayer: a map layer over one feature class of a GeoPackage (source
// "<file path>/<data set name>"): loading opens the feature class and its saved style (LayerSerializer), and the
// layer draws and identifies its features through a map of that one feature layer.
package com.zenvozo.carrymap.sdk.gpkg;

import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.Layers;
import com.zenvozo.carrymap.sdk.carto.LayerSerializer;
import com.zenvozo.carrymap.sdk.carto.Map;
import com.zenvozo.carrymap.sdk.common.TrackCancel;
import com.zenvozo.carrymap.sdk.detected.DetectResult;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace;
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter;
import com.zenvozo.carrymap.sdk.geodatabase.Table;
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.gpkg.row.GPKGRows;
import com.zenvozo.carrymap.sdk.identify.Identifiable;
import com.zenvozo.carrymap.sdk.identify.IdentifyParameters;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.MapState;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.map.renderer.MapRenderer;
import com.zenvozo.carrymap.sdk.map.renderer.VectorRenderer;
import com.zenvozo.carrymap.sdk.map.service.DynamicService;
import com.zenvozo.carrymap.sdk.map.service.MapServiceIdentifyParameters;
import com.zenvozo.carrymap.sdk.util.SDKUtils;

import java.io.File;
import java.io.IOException;

public class GPKGMapLayer extends MapLayer implements Identifiable {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "gpkg_layer";

    private final String source;
    private transient FeatureLayer featureLayer;
    private transient Map map;
    private transient DynamicService service;

    public GPKGMapLayer(String source) {
        this.source = source;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public File getFile() {
        return new File(source).getParentFile();
    }

    public String getDataSetName() {
        return new File(source).getName();
    }

    /** The feature layer's name once loaded, else the data set's. */
    @Override
    public String getName() {
        FeatureLayer layer = featureLayer;
        return layer != null && layer.getName() != null && !layer.getName().isEmpty() ? layer.getName() : getDataSetName();
    }

    /** Null before the layer loads. */
    public FeatureLayer getFeatureLayer() {
        return featureLayer;
    }

    /** Null before the layer loads. */
    public FeatureClass getFeatureClass() {
        FeatureLayer layer = featureLayer;
        return layer == null ? null : layer.getFeatureClass();
    }

    /** The map the layer draws: its one feature layer. */
    public Map getMap() {
        return map;
    }

    @Override
    public SpatialReference getSpatialReference() {
        FeatureClass featureClass = getFeatureClass();
        return featureClass == null ? SpatialReference.unknown() : featureClass.getSpatialReference();
    }

    @Override
    public Envelope getFullExtent() {
        FeatureClass featureClass = getFeatureClass();
        return featureClass == null ? Envelope.empty() : featureClass.getExtent();
    }

    @Override
    protected void onLoad() {
        GPKGWorkspace workspace;
        try {
            workspace = new GPKGWorkspace(getFile(), true, false, false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            Table table = workspace.openDataSet(getDataSetName());
            if (!(table instanceof FeatureClass))
                throw new IllegalStateException("No feature class " + source);
            FeatureLayer layer = LayerSerializer.load((FeatureClass) table);
            Map m = new Map();
            m.setName(layer.getName());
            m.getLayers().add(layer);
            map = m;
            featureLayer = layer;
            service = new DynamicService(m);
        } finally {
            workspace.dispose();
        }
    }

    @Override
    protected MapRenderer createRenderer(MapController mapController) {
        return new VectorRenderer(mapController, map);
    }

    /** The map's one feature layer; null before the layer loads. */
    @Override
    public Layers getLayers() {
        return map == null ? null : map.getLayers();
    }

    /** The features within 12 dp of the point in the map view's state. */
    @Override
    public DetectResult identify(GeoPoint point, MapState mapState, TrackCancel trackCancel) {
        MapServiceIdentifyParameters parameters = new MapServiceIdentifyParameters(
                new IdentifyParameters(point, null, (int) SDKUtils.dipToPixel(12f), true), mapState, null);
        parameters.setIdentifiable(this);
        return service.identify(parameters, false, trackCancel);
    }

    /** The rows of the layer's definition query; null before the layer loads. */
    public GPKGRows getAllRows() {
        FeatureLayer layer = featureLayer;
        if (layer == null)
            return null;
        QueryFilter filter = new QueryFilter();
        if (!layer.getDefinitionQuery().trim().isEmpty())
            filter.setWhereClause(new WhereClause(layer.getDefinitionQuery()));
        return new GPKGRows(layer.getFeatureClass().search(filter), this);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (service != null)
            service.dispose();
        if (map != null)
            map.dispose();
    }
}
