/*
 * A serializable snapshot of a layer's uid and visibility flag. For a GroupLayer it also holds one
 * snapshot per child, built recursively. LayerVisibilityManager stores these as strings in
 * preferences.
 */
package com.zenvozo.cm_legend;

import com.zenvozo.carrymap.sdk.carto.GroupLayer;
import com.zenvozo.carrymap.sdk.map.layer.ILayer;
import com.zenvozo.carrymap.sdk.map.layer.IVisibilityLayer;

import java.io.Serializable;
import java.util.ArrayList;

public class VisibilityPseudoLayer  implements Serializable {

    private String uid;

    private ArrayList<VisibilityPseudoLayer> childs = new ArrayList<VisibilityPseudoLayer>();

    private boolean isVisible;

    /**
     * A fixed value, so stored snapshots still deserialize after the class is recompiled with
     * compatible changes.
     */
    private static final long serialVersionUID = -2432039595196705801L;

    /**
     * The layer must implement IVisibilityLayer. Only GroupLayer instances get child snapshots,
     * and all other layers keep an empty child list.
     */
    public VisibilityPseudoLayer(ILayer layer) {
        this.uid = layer.getUid();
        this.isVisible = ((IVisibilityLayer) layer).isVisible();

        if (layer instanceof GroupLayer) {
            for (ILayer childLayer : ((GroupLayer) layer).getLayers()) {
                this.childs.add(new VisibilityPseudoLayer(childLayer));
            }
        }
    }


    public boolean isVisible() {
        return isVisible;
    }

    public String getUid() {
        return uid;
    }

    public ArrayList<VisibilityPseudoLayer> getChilds() {
        return childs;
    }
}
