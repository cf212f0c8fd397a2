/*
 * Wraps a native image-service renderer and keeps an ordered Java-side set of visible layer ids,
 * filled from the native ids at construction. Every change to that set is sent to native as a
 * whole array by syncWithNativeLayerIds, which also hides the renderer while the set is empty.
 * Overall visibility is stored separately in isVisible and reaches the base class only while at
 * least one layer is visible. Quality, layer definitions, refresh and tracking mode pass straight
 * through to native calls on the handle.
 */
package com.zenvozo.carrymap.sdk.map.renderer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter;
import com.zenvozo.carrymap.sdk.map.MapController;
import com.zenvozo.carrymap.sdk.map.service.ImageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ImageServiceRenderer extends MapViewRenderer {
    /**
     * LinkedHashSet keeps insertion order, which is the order sent to native, and drops
     * duplicates, so adding id 3 twice sends it once.
     */
    private Set<Integer> layerIds = new LinkedHashSet<>();
    /**
     * Starts false and is not read from native, so after any layer change the renderer stays
     * hidden until setVisible(true) is called.
     */
    private boolean isVisible;

    public ImageServiceRenderer(@NonNull ImageService service, @NonNull MapController mapController,
            final MapRenderer.FadeoutModel fadeoutModel) {
        super(Native.ImageServiceRendererCreate(service.getHandle(), mapController.getHandle(), fadeoutModel.ordinal()));
        arrayToSet(Native.ImageServiceRendererGetLayerIds(getHandle()));
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public void setVisible(final boolean visible) {
        isVisible = visible;
        // With no visible layers only the flag is stored; it takes effect when a layer is added.
        if (!layerIds.isEmpty()) {
            super.setVisible(visible);
        }
    }

    public boolean isVisible(final int id) {
        // Per-layer visibility is just membership in the set.
        return layerIds.contains(id);
    }

    public void setVisible(int id, final boolean visible) {
        if (visible) {
            layerIds.add(id);
        } else {
            layerIds.remove(id);
        }
        syncWithNativeLayerIds();
    }

    public void setVisible(@NonNull Collection<Integer> layerIds, final boolean visible) {
        if (visible) {
            this.layerIds.addAll(layerIds);
        } else {
            this.layerIds.removeAll(layerIds);
        }
        syncWithNativeLayerIds();
    }

    @NonNull
    public List<Integer> getVisibleLayersIds() {
        return new ArrayList<>(layerIds);
    }

    /**
     * Replaces the whole set; duplicate ids in the array collapse to one.
     */
    public void setVisibleLayersIds(int[] layerIds) {
        this.layerIds.clear();
        arrayToSet(layerIds);
        syncWithNativeLayerIds();
    }

    public void setVisibleLayersIds(@NonNull Collection<Integer> layerIds) {
        this.layerIds.clear();
        this.layerIds.addAll(layerIds);
        syncWithNativeLayerIds();
    }

    public float getQuality() {
        return Native.ImageServiceRendererGetQuality(getHandle());
    }

    public void setQuality(float quality) {
        Native.ImageServiceRendererSetQuality(getHandle(), quality);
    }

    @Nullable
    public QueryFilter getLayerDefinition(int layerId) {
        final long handle = Native.ImageServiceRendererGetLayerDef(getHandle(), layerId);
        // A zero handle means the layer has no definition, so null is returned.
        if (handle != 0) {
            return new QueryFilter(handle);
        }
        return null;
    }

    public void setLayerDefinition(int layerId, QueryFilter queryFilter) {
        Native.ImageServiceRendererSetLayerDef(getHandle(), layerId, queryFilter.getHandle());
    }

    public void clearLayersDefinition() {
        Native.ImageServiceRendererClearLayerDefs(getHandle());
    }

    private void arrayToSet(int[] ids) {
        for (int id : ids) {
            layerIds.add(id);
        }
    }

    // Pushes the visible layer ids to the native renderer; hides it while no layer is visible.
    private void syncWithNativeLayerIds() {
        int[] ids;
        if (layerIds.isEmpty()) {
            super.setVisible(false);
            ids = new int[0];
        } else {
            super.setVisible(isVisible);
            ids = new int[layerIds.size()];
            int index = 0;
            for (int id : layerIds) {
                ids[index] = id;
                index++;
            }
        }
        Native.ImageServiceRendererSetLayerIds(getHandle(), ids);
    }

    @Override
    public void invalidate() {
        Native.ImageServiceRendererRefresh(getHandle());
    }

    public boolean getTrackingMode() {
        // Any exception from the native call is swallowed, so a failed read reports false.
        try {
            return Native.ImageServiceRendererGetTrackingMode(getHandle());
        } catch (Exception ignore) {
        }
        return false;
    }

    public void setTrackingMode(final boolean trackingMode) {
        try {
            Native.ImageServiceRendererSetTrackingMode(getHandle(), trackingMode);
        } catch (Exception ignore) {
        }
    }

    @NonNull
    public ImageRequestMode getRequestMode() {
        return ImageRequestMode.create(this);
    }

    public void setRequestMode(final ImageRequestMode imageRequestMode) {
        imageRequestMode.setup(this);
    }
}
