// Stand-in for the map engine's carto Map: named layers with properties, a spatial reference and full extent
// (of its layers unless set), drawn on a Canvas through a DisplayTransformation.
package com.zenvozo.carrymap.sdk.carto;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.display.DisplayTransformation;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.Painter;
import com.zenvozo.carrymap.sdk.internal.ServiceFeature;
import com.zenvozo.carrymap.sdk.internal.ServiceObject;
import com.zenvozo.carrymap.sdk.internal.Viewport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Map extends RCNativeObject implements Painter, Serializable {
    private static final long serialVersionUID = 1L;
    private static boolean pseudo3dEnabledByDefault;

    private Layers layers = new Layers();
    private HashMap<String, Object> properties = new HashMap<>();
    private String name = "";
    private SpatialReference spatialReference;
    private Envelope fullExtent;

    public Map() {
    }

    /** Takes over the map the engine made (the handle refers to a Map). */
    public Map(long handle) {
        Map source = Handles.get(handle, Map.class);
        Handles.release(handle);
        if (source == null)
            throw new IllegalArgumentException("No map");
        layers = source.layers;
        properties = source.properties;
        name = source.name;
        spatialReference = source.spatialReference;
        fullExtent = source.fullExtent;
    }

    public static void setPseudo3dEnabledByDefault(boolean enabled) {
        pseudo3dEnabledByDefault = enabled;
    }

    public static boolean isPseudo3dEnabledByDefault() {
        return pseudo3dEnabledByDefault;
    }

    public Layers getLayers() {
        return layers;
    }

    public HashMap<String, Object> getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The one set, else that of the first layer that has one. */
    public SpatialReference getSpatialReference() {
        if (spatialReference != null)
            return spatialReference;
        for (Layer layer : layers) {
            SpatialReference sr = layer.getSpatialReference();
            if (sr != null)
                return sr;
        }
        return null;
    }

    public void setSpatialReference(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    /** The one set, else the union of the layers' extents in the map's spatial reference; null if none. */
    public Envelope getFullExtent() {
        if (fullExtent != null)
            return fullExtent;
        SpatialReference sr = getSpatialReference();
        Envelope union = null;
        for (Layer layer : layers) {
            Envelope e = layer.getFullExtent();
            if (e == null || e.isEmpty())
                continue;
            if (sr != null && e.getSpatialReference() != null)
                e = e.castToProjection(sr);
            union = union == null ? e : new Envelope(Math.min(union.getXMin(), e.getXMin()),
                    Math.min(union.getYMin(), e.getYMin()), Math.max(union.getXMax(), e.getXMax()),
                    Math.max(union.getYMax(), e.getYMax()), sr);
        }
        return union;
    }

    public void setFullExtent(Envelope fullExtent) {
        this.fullExtent = fullExtent;
    }

    /** Draws the layers, the first at the bottom. */
    public void draw(Canvas canvas, DisplayTransformation transformation, Cancel cancel) {
        for (Layer layer : layers) {
            if (cancel != null && cancel.isCanceled())
                return;
            layer.draw(canvas, transformation, cancel);
        }
    }

    /** Draws the layers in a map view's viewport (the engine's drawing of a dynamic service). */
    @Override
    public void paint(Canvas canvas, Viewport viewport, Cancel cancel) {
        draw(canvas, DisplayTransformation.of(viewport), cancel);
    }

    /** The features at the request's point, the topmost layer's first (only the first when topmostOnly). */
    public List<ServiceFeature> identify(ServiceObject.IdentifyRequest request) {
        List<ServiceFeature> features = new ArrayList<>();
        for (int i = layers.size() - 1; i >= 0; i--) {
            features.addAll(layers.get(i).identify(request));
            if (request.topmostOnly && !features.isEmpty())
                return features.subList(0, 1);
        }
        return features;
    }

    @Override
    protected void onDispose() {
        for (Layer layer : layers)
            layer.dispose();
        super.onDispose();
    }
}
