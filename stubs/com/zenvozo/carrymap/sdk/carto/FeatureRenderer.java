// Stand-in for the map engine's FeatureRenderer: draws each feature of a feature layer (shapes or labels) with
// the symbol its SymbolAssigner picks.
package com.zenvozo.carrymap.sdk.carto;

import android.graphics.Canvas;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Function;

public abstract class FeatureRenderer implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private SymbolAssigner symbolAssigner;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SymbolAssigner getSymbolAssigner() {
        return symbolAssigner;
    }

    public void setSymbolAssigner(SymbolAssigner symbolAssigner) {
        this.symbolAssigner = symbolAssigner;
    }

    /** Adds the names of the fields that drawing reads. */
    void collectFields(Collection<String> fields) {
        if (symbolAssigner != null)
            fields.addAll(symbolAssigner.getFieldNames());
    }

    /**
     * Draws one feature.
     * @param parts the geometry in device pixels (x, y pairs per part); geometryType a Geometry.Type index
     * @param labelPoint where a label of the feature goes, in device pixels
     * @param values the feature's field values by field name
     */
    abstract void draw(Canvas canvas, int geometryType, float[][] parts, float[] labelPoint,
                       Function<String, Object> values, float pxPerMm, float rotation);
}
