// Stand-in for the map engine's FeatureLegend: the legend of a feature layer, a label and symbol per class of
// features, drawn for the layer's geometry type. ReverseLegend: unique-value entries count from the last one.
package com.zenvozo.carrymap.sdk.carto;

import android.graphics.Bitmap;

import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.map.layer.Legend;

public class FeatureLegend extends Legend<FeatureLegend.Entry> {
    private static final long serialVersionUID = 1L;

    public static boolean ReverseLegend = false;

    public class Entry implements Legend.Entry {
        private final String label;
        private final Symbol symbol;

        Entry(String label, Symbol symbol) {
            this.label = label;
            this.symbol = symbol;
        }

        @Override
        public String getLabel() {
            return label;
        }

        public Symbol getSymbol() {
            return symbol;
        }

        @Override
        public Bitmap getBitmap(int width, int height) {
            return symbol.getThumbnail(width, height, geometryType);
        }
    }

    private final Geometry.Type geometryType;

    public FeatureLegend(Geometry.Type geometryType) {
        this.geometryType = geometryType;
    }

    void add(String label, Symbol symbol) {
        add(new Entry(label == null ? "" : label, symbol));
    }
}
