/*
 * Holds a project's metadata and an ordered list of layer entries, and maps to an XML element
 * named ProjectItem with version and uid attributes through Simple XML annotations. Non-base
 * layers are inserted at the front and base layers are appended at the end, so base maps always
 * sit last in the stored list. Entries are matched against map or legend layers through Layer's
 * equals, matchLayer and matchSource. addLayer and hasInWorkspace load the map layer before
 * building the entry they compare with, and invalidatePriority reorders the list to follow a given
 * list of loaded legend layers.
 */
package com.zenvozo.cmprj;

import com.zenvozo.ade.core.util.collection.CollectionUtils;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.LegendLayerImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ProjectItem")
public class Workspace implements Serializable {
    public static final String VERSION = "1.0";
    private static final long serialVersionUID = 1452154362600894645L;

    @Attribute
    private String fileVersion;

    @Attribute
    private String uid;

    @Element(name = "Metadata")
    private Metadata metadata;

    @ElementList(name = "Layers")
    private ArrayList<Layer> layers;

    /**
     * Leaves every field null, so layers may be null until getLayers creates the list on demand.
     */
    public Workspace() {

    }

    /**
     * Starts a new project at the current VERSION with a fresh random uid and an empty layer list.
     */
    public Workspace(Metadata metadata) {
        this.fileVersion = VERSION;
        this.uid = UUID.randomUUID().toString();
        this.metadata = metadata;
        this.layers = new ArrayList<>();
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public String getUid() {
        return uid;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public ArrayList<Layer> getLayers() {
        if (this.layers == null) this.layers = new ArrayList<>();
        return layers;
    }

    /**
     * Searches depth first: each entry is checked before its child layers, so if a parent and its
     * child are both named X, the parent is returned. Returns null when nothing matches at any
     * depth.
     */
    public Layer getLayerByName(String name, ArrayList<Layer> layers) {
        for (Layer layer : layers) {
            if (CollectionUtils.safeEquals(name, layer.getName())) return layer;
            Layer l = getLayerByName(name, layer.getLayers());
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Only top-level entries are checked, unlike getLayerByName, and the first match wins.
     */
    public Layer getLayer(MapLayer mapLayer) {
        if (this.layers == null) return null;
        for (Layer layer : this.layers) {
            if (layer.matchLayer(mapLayer)) {
                return layer;
            }
        }
        return null;
    }

    public void removeLayer(LegendLayerImpl layerItem_) {
        // The throwaway entry built from the legend layer serves only as the equality key, so its
        // visible and editable flags are passed as false.
        Layer layer_ = new Layer(layerItem_, false, false);
        Iterator<Layer> it = this.layers.iterator();
        while (it.hasNext()) {
            Layer layer = it.next();
            if (layer_.equals(layer))
                try {
                    // Every equal entry is removed, not just the first; a failure while removing
                    // is ignored and the loop goes on.
                    it.remove();
                } catch (Exception ignore) {
                }
        }
    }

    public void removeLayer(MapLayer mapLayer) {
        Iterator<Layer> it = this.layers.iterator();
        while (it.hasNext()) {
            Layer layer = it.next();
            // Removes every top-level entry that matches, not only the first.
            if (layer.matchLayer(mapLayer)) it.remove();
        }
    }

    public boolean addLayer(LegendLayerImpl layerItemImpl, boolean visible, boolean editable) {
        MapLayer mapLayer = layerItemImpl.getMapLayer();
        // The map layer is loaded before the entry is built, the same order hasInWorkspace uses,
        // and this happens even when the entry turns out to be a duplicate.
        if (mapLayer != null) mapLayer.load();

        Layer layer = new Layer(layerItemImpl, visible, editable);
        // Returns false and leaves the list unchanged when an equal entry already exists.
        for (Layer l : layers) {
            if (layer.equals(l)) {
                return false;
            }
        }

        if (layer.isBaseLayer()) {//底图放到末尾
            layers.add(layer);
        } else {
            layers.add(0, layer);
        }
        return true;
    }

    public boolean hasInWorkspace(LegendLayerImpl layerItemImpl) {
        MapLayer mapLayer = layerItemImpl.getMapLayer();
        if (mapLayer != null) mapLayer.load();

        boolean hasInWorkspace = false;
        Layer layer = new Layer(layerItemImpl, false, false);
        for (Layer layer_ : this.layers) {
            if (layer.equals(layer_)) {
                hasInWorkspace = true;
                break;
            }
        }
        return hasInWorkspace;
    }

    public void addNewLayer(LegendLayerImpl layerItemImpl, boolean editable) {
        // Unlike addLayer, nothing is loaded and no duplicate check is made, and the entry starts
        // hidden.
        Layer layer = new Layer(layerItemImpl, false, editable);
        if (layer.isBaseLayer()) {//底图放到末尾
            layers.add(layer);
        } else {
            layers.add(0, layer);
        }//图层顺序是倒序保存的
    }

    /**
     * Each loaded, non-disposed legend layer whose source matches an entry moves that entry to the
     * legend layer's index in the given list, or to the front when that index is past the end of
     * the workspace list. Example: with entries [A,B,C] and legend list [c,a], where c matches C
     * and a matches A, A moves to index 1 giving [B,A,C], then C moves to index 0 giving [C,B,A].
     */
    public void invalidatePriority(List<LegendLayerImpl> layerFeatureDatas) {
        ArrayList<Layer> newArr = new ArrayList<>();
        // The loop reads the old list while it moves entries in this copy, so the moves don't
        // disturb the iteration.
        newArr.addAll(this.layers);
        for (Layer layer : this.layers) {
            //如果工作空间的图层已经在地图上打开了
            for (LegendLayerImpl layerFeatureData : layerFeatureDatas) {
                if (layerFeatureData.getMapLayer() != null && layerFeatureData.isLoad()) {
                    // Legend layers that have no map layer, are not loaded, or have a disposed map
                    // layer are skipped.
                    if (layerFeatureData.getMapLayer().isDispose()) continue;
                } else continue;

                if (layer.matchSource(layerFeatureData.getSource())) {
                    newArr.remove(layer);
                    int index = layerFeatureDatas.indexOf(layerFeatureData);
                    if (index < this.layers.size()) {
                        newArr.add(index, layer);
                    } else {
                        newArr.add(0, layer);
                    }
                }
            }
        }
        // The reordered copy replaces the list, so a list returned by earlier getLayers calls
        // keeps the old order.
        this.layers = newArr;
    }
}
