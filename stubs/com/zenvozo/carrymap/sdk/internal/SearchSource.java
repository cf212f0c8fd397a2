// Part of the map engine stand-in: the engine object behind a Search handle: its definitions, each a set of
// feature layers searched by text over their string fields.
package com.zenvozo.carrymap.sdk.internal;

import com.zenvozo.carrymap.sdk.carto.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

public final class SearchSource {
    public static final class Definition {
        public final String name;
        public final List<FeatureLayer> layers;

        public Definition(String name, List<FeatureLayer> layers) {
            this.name = name;
            this.layers = layers;
        }
    }

    public final List<Definition> definitions = new ArrayList<>();

    /** A handle to a search with one definition over the layers (for a Search or SearchWorkspace to take over). */
    public static long create(String name, List<FeatureLayer> layers) {
        SearchSource source = new SearchSource();
        source.definitions.add(new Definition(name, layers));
        return Handles.put(source);
    }
}
