// Stand-in for the map engine's rendering Surface: the renderers a map view draws, in the order added.
package com.zenvozo.carrymap.sdk.rendering;

import com.zenvozo.carrymap.sdk.RCNativeObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Surface {
    private final List<RCNativeObject> renderers = new CopyOnWriteArrayList<>();

    public void addRenderer(RCNativeObject renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
            onChanged();
        }
    }

    public void removeRenderer(RCNativeObject renderer) {
        if (renderers.remove(renderer))
            onChanged();
    }

    public List<RCNativeObject> getRenderers() {
        return renderers;
    }

    /** Called after a renderer was added or removed (the map view redraws). */
    protected void onChanged() {
    }
}
