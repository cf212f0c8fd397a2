// Stand-in for the map engine's GroupLayer: a layer made of layers, shown and faded together.
package com.zenvozo.carrymap.sdk.carto;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.display.DisplayTransformation;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.ServiceFeature;
import com.zenvozo.carrymap.sdk.internal.ServiceObject;
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer;

import java.util.ArrayList;
import java.util.List;

public class GroupLayer extends Layer implements IGroupLayer {
    private static final long serialVersionUID = 1L;

    private final Layers layers = new Layers();

    public GroupLayer() {
    }

    public GroupLayer(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return Type.GROUP.name();
    }

    @Override
    public Layers getLayers() {
        return layers;
    }

    @Override
    protected void onDraw(Canvas canvas, DisplayTransformation transformation, Cancel cancel) {
        for (Layer layer : layers) {
            if (cancel != null && cancel.isCanceled())
                return;
            layer.draw(canvas, transformation, cancel);
        }
    }

    /** The features of the visible layers, the topmost layer's first. */
    @Override
    public List<ServiceFeature> identify(ServiceObject.IdentifyRequest request) {
        List<ServiceFeature> features = new ArrayList<>();
        if (isVisible() && isVisibleAtScale(request.planarScale)) {
            for (int i = layers.size() - 1; i >= 0; i--)
                features.addAll(layers.get(i).identify(request));
        }
        return features;
    }

    @Override
    protected void onCopied(Layer original) {
        Layers from = ((GroupLayer) original).layers;
        for (int i = 0; i < layers.size() && i < from.size(); i++)
            layers.get(i).onCopied(from.get(i));
    }

    @Override
    protected void onDispose() {
        for (Layer layer : layers)
            layer.dispose();
        super.onDispose();
    }
}
