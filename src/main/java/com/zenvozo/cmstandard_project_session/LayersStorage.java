/*
 * Keeps an ordered in-memory list of legend layers and saves it through a Storage backed by a file
 * named "legendLayers" in the app's external "Temp" files directory. readStoredLegendLayers swaps
 * in the list read from that file. setLegendLayers, add, remove and removeAll write the list back
 * after changing it, clear empties both the list and the storage, and addAll changes only memory.
 * add keeps non-base layers in reverse PriorityComparator order with the base layer at the end.
 * getProjectLayers and getMainLayers return new lists without the base layer, leaving the stored
 * list untouched.
 */
package com.zenvozo.cmstandard_project_session;

import android.content.Context;

import com.zenvozo.ade.core.Storage;
import com.zenvozo.cm_basic.ILegendLayersRepository;
import com.zenvozo.cm_basic.LegendLayerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/*
    This class is used for storing the LegendLayers. It allows the layers to be
    loaded in their specific order.
 */
public class LayersStorage implements ILegendLayersRepository {

    /**
     * Name of the cache directory
     * */
    private static final String CACHED_DIRECTORY_NAME = "Temp";
    /**
     * Fields contain the storage name of LegendLayersRepository.
     */
    private static final String STORAGE_NAME = "legendLayers";
    /**
     * Fields contain the storage of the legend layer.
     */
    private Storage<LinkedList<LegendLayerImpl>> storage;
    /**
     * Fields contain the legend layer.
     */
    private LinkedList<LegendLayerImpl> legendLayers = new LinkedList<>();

    public LayersStorage(Context context) {
        storage = new Storage<>(new File(context.getApplicationContext().getExternalFilesDir(CACHED_DIRECTORY_NAME), STORAGE_NAME));
    }

    @Override
    public LinkedList<LegendLayerImpl> getLegendLayers() {
        // Returns the live list, not a copy, so callers that change it alter this repository's
        // state without anything being saved.
        return legendLayers;
    }

    public LinkedList<LegendLayerImpl> readStoredLegendLayers() {
        // The list is reset first so that a failed or null read yields an empty list rather than
        // whatever was held before.
        legendLayers = new LinkedList<>();
        load();
        return legendLayers;
    }

    private void load() {
        // Read errors are swallowed and a null result is ignored, so the list keeps its prior
        // value, which is empty when called from readStoredLegendLayers.
        try {
            LinkedList<LegendLayerImpl> result = this.storage.read();
            if (result != null) {
                legendLayers = result;
            }
        } catch (Exception e) {
        }
    }

    public LinkedList<LegendLayerImpl> getProjectLayers() {
        // Works on a copy so that dropping the base layer does not change the held list; only the
        // first base layer found is removed.
        LinkedList<LegendLayerImpl> layers = new LinkedList<>(legendLayers);
        LegendLayerImpl baseLayer = getBaseLayer();
        if (baseLayer != null) {
            layers.remove(baseLayer);
        }
        return layers;
    }

    public void setLegendLayers(List<LegendLayerImpl> layers) {
        // The given list is copied, so later changes to the caller's list do not reach this
        // repository.
        this.legendLayers = new LinkedList<>(layers);
        save();
    }

    private void save() {
        try {
            // Write errors are swallowed, so the in-memory list can hold changes that never
            // reached the file.
            storage.write(legendLayers);
        } catch (Exception e) {
        }
    }

    /**
     * Skips layers already present by equals and appends the rest at the end, unsorted and without
     * saving.
     */
    public void addAll(List<LegendLayerImpl> layers) {
        for (LegendLayerImpl layer : layers) {
            if (!this.legendLayers.contains(layer)) {
                this.legendLayers.add(layer);
            }
        }
    }

    public void clear() {
        this.legendLayers.clear();
        this.storage.clear();
    }

    public boolean contains(LegendLayerImpl layer) {
        return this.legendLayers.contains(layer);
    }

    /**
     * Returns false and saves nothing when the layer is already held. A base layer is just
     * appended. For another layer with priority -1 in a list of 2, insertion makes the size 3, so
     * its priority becomes 3 before the main layers are re-sorted.
     */
    public boolean add(LegendLayerImpl layer) {
        if (!this.legendLayers.contains(layer)) {
            if(layer.isBaseLayer()){
                this.legendLayers.add(layer);
            }
            else {
                this.legendLayers.add(0, layer);
                if(layer.getPriority() == -1) {
                    layer.setPriority(this.legendLayers.size());
                }

                // The base layer is captured before the list is replaced, then appended after
                // sorting so that it stays last.
                LegendLayerImpl baseLayer = getBaseLayer();

                LinkedList<LegendLayerImpl> layers = new LinkedList<>(getMainLayers());
                Collections.sort(layers, Collections.reverseOrder(new LegendLayerImpl.PriorityComparator()));
                // legendLayers points at the same list object, so appending the base layer on the
                // next lines also shows up in the held list.
                this.legendLayers = layers;
                if (baseLayer != null) {
                    layers.add(baseLayer);
                }
            }
            save();
            return true;
        }
        return false;
    }

    public void remove(LegendLayerImpl layer) {
        this.legendLayers.remove(layer);
        save();
    }

    public void removeAll(List<LegendLayerImpl> layers) {
        this.legendLayers.removeAll(layers);
        save();
    }

    public boolean isEmpty() {
        return this.legendLayers.isEmpty();
    }

    public List<LegendLayerImpl> getMainLayers() {
        List<LegendLayerImpl> mainLayers = new ArrayList<>();
        for (LegendLayerImpl layer : this.legendLayers) {
            if (!layer.isBaseLayer()) {
                mainLayers.add(layer);
            }
        }
        return mainLayers;
    }

    public LegendLayerImpl getBaseLayer() {
        // Returns the first base layer in list order, or null when there is none.
        List<LegendLayerImpl> layers = getLegendLayers();
        for (LegendLayerImpl layer : layers) {
            if(layer.isBaseLayer()){
                return layer;
            }
        }
        return null;
    }
}
