// Stand-in for the map engine's ShapeRenderer: draws the features' shapes with their symbols.
package com.zenvozo.carrymap.sdk.carto;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.internal.SymbolDef;

import java.util.function.Function;

public class ShapeRenderer extends FeatureRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    void draw(Canvas canvas, int geometryType, float[][] parts, float[] labelPoint, Function<String, Object> values,
              float pxPerMm, float rotation) {
        SymbolAssigner assigner = getSymbolAssigner();
        SymbolDef def = assigner == null ? null : Symbol.defOf(assigner.getSymbol(values));
        if (def != null)
            def.draw(canvas, geometryType, parts, pxPerMm, rotation);
    }
}
