// Stand-in for the map engine's GroupLayer: a layer made of layers, shown and faded together.
package com.zenvozo.carrymap.sdk.carto;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.common.TrackCancel;
import com.zenvozo.carrymap.sdk.display.DisplayTransformation;

public class GroupLayer extends Layer {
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

    public Layers getLayers() {
        return layers;
    }

    @Override
    protected void onDraw(Canvas canvas, DisplayTransformation transformation, TrackCancel cancel) {
        for (Layer layer : layers) {
            if (cancel != null && !cancel.isContinue())
                return;
            layer.draw(canvas, transformation, cancel);
        }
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
