/*
 * Links a layer to the VisibilityLayer of the screen above it, forming a path from the current
 * legend level back to the top, where the parent is null. childLayers holds whatever list the
 * caller passes, which may be null.
 */
package com.zenvozo.cm_legend;

import com.zenvozo.carrymap.sdk.map.layer.ILayer;

import java.util.ArrayList;

public class VisibilityLayer {

    private VisibilityLayer parentLayer;

    private ILayer currentLayer;

    private ArrayList<? extends ILayer> childLayers;

    public VisibilityLayer(VisibilityLayer parentLayer, ILayer currentLayer, ArrayList<? extends ILayer> childLayers) {
        this.parentLayer = parentLayer;
        this.currentLayer = currentLayer;
        this.childLayers = childLayers;
    }
    public VisibilityLayer getParentLayer() {
        if(parentLayer!=null) return parentLayer; else return null;
    }

    public ArrayList<? extends ILayer> getChildLayers() {
        return childLayers;
    }
    public ILayer getCurrentLayer() {
        return currentLayer;
    }

}
