// Stand-in for the map engine's search Definition: a text search over the string fields of a set of feature
// layers, giving their matching features in pages.
package com.zenvozo.carrymap.sdk.search.definition;

import com.zenvozo.carrymap.sdk.common.TrackCancel;
import com.zenvozo.carrymap.sdk.detected.DetectResult;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.SearchSource;
import com.zenvozo.carrymap.sdk.search.SearchResult;
import com.zenvozo.carrymap.sdk.search.Searchable;

public class Definition {
    private final SearchSource.Definition definition;
    private final Searchable layer;
    private final SpatialReference wkidOut;

    public Definition(SearchSource.Definition definition, Searchable layer, SpatialReference wkidOut) {
        this.definition = definition;
        this.layer = layer;
        this.wkidOut = wkidOut;
    }

    public String getName() {
        return definition.name;
    }

    /** The features whose string fields hold the text (ignoring case); null for an empty text. */
    public DetectResult search(String query, TrackCancel cancel) {
        if (query == null || query.trim().isEmpty())
            return null;
        return new SearchResult<>(layer, definition, query.trim(), wkidOut, cancel == null ? 0 : cancel.getHandle());
    }
}
